package de.brilaro.android.core.ui.dnd;

/**
 * A drag source listener that ignores every step; subclasses override the steps they need.
 */
public abstract class DragSourceAdapter implements DragSourceListener
{
	@Override
	public void dragStart(DnDEvent e)
	{
	}

	@Override
	public void onDrag(DnDEvent e)
	{
	}

	@Override
	public void dragDropEnd(DnDEvent e)
	{
	}
}
