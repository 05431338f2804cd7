/*
 * Carries one video Id as drag data under the single flavor VIDEO_FLAVOR; asking for any other
 * flavor throws an IOException instead of returning data.
 */
package de.brilaro.android.core.ui.dnd;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * A dragged video: the id of the video in its data source.
 */
public class DnDTransferableVideo implements Transferable
{
	public static final String VIDEO_FLAVOR = "video/*";

	private final Id mVideo;

	public DnDTransferableVideo(Id video)
	{
		mVideo = video;
	}

	@Override
	public String[] getTransferDataFlavors()
	{
		return new String[]{VIDEO_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(String flavor)
	{
		// Calls equals on the constant, so a null flavor is simply unsupported.
		return VIDEO_FLAVOR.equals(flavor);
	}

	@Override
	public Id getTransferData(String flavor) throws IOException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new IOException("unsupported flavor " + flavor);
		}
		return mVideo;
	}
}
