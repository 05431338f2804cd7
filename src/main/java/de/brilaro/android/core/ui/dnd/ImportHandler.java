package de.brilaro.android.core.ui.dnd;

/**
 * Takes the data dropped on a view.
 */
public interface ImportHandler
{
	boolean canImport(Transferable data);

	/**
	 * Takes the data; false when it was refused.
	 */
	boolean importData(Transferable data, DnDEvent event);
}
