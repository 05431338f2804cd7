package de.brilaro.android.core.ui.dnd;

/**
 * Told by the DnD context about a drag that started at its source.
 */
public interface DragSourceListener
{
	void dragStart(DnDEvent e);

	void onDrag(DnDEvent e);

	void dragDropEnd(DnDEvent e);
}
