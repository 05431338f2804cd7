/*
 * Carries one image Id as drag data under the single flavor PICTURE_FLAVOR; asking for any other
 * flavor throws an IOException instead of returning data.
 */
package de.brilaro.android.core.ui.dnd;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * A dragged photo: the id of the image in its data source.
 */
public class DnDTransferableImage implements Transferable
{
	public static final String PICTURE_FLAVOR = "image/*";

	private final Id mImage;

	public DnDTransferableImage(Id image)
	{
		mImage = image;
	}

	@Override
	public String[] getTransferDataFlavors()
	{
		return new String[]{PICTURE_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(String flavor)
	{
		// Calls equals on the constant, so a null flavor is simply unsupported.
		return PICTURE_FLAVOR.equals(flavor);
	}

	@Override
	public Id getTransferData(String flavor) throws IOException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new IOException("unsupported flavor " + flavor);
		}
		return mImage;
	}
}
