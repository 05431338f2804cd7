package de.brilaro.android.core.ui.dnd;

import java.io.IOException;

/**
 * The data a drag carries. A flavor names the kind of data (e.g. {@link DnDTransferableImage#PICTURE_FLAVOR});
 * the drop target asks for the flavor it understands.
 */
public interface Transferable
{
	String[] getTransferDataFlavors();

	boolean isDataFlavorSupported(String flavor);

	/**
	 * The data in the given flavor; an IOException when the flavor is not supported.
	 */
	Object getTransferData(String flavor) throws IOException;
}
