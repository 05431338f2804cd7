package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.Transferable;

import java.io.IOException;

/**
 * A dragged area of the project (its content is swapped with the area it is dropped on): the
 * area's id.
 */
public class DnDTransferableArea implements Transferable
{
	public static final String AREA_FLAVOR = "application/x-cewe-area";

	private final String mAreaId;

	public DnDTransferableArea(String areaId)
	{
		mAreaId = areaId;
	}

	@Override
	public String[] getTransferDataFlavors()
	{
		return new String[]{AREA_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(String flavor)
	{
		return AREA_FLAVOR.equals(flavor);
	}

	@Override
	public String getTransferData(String flavor) throws IOException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new IOException("unsupported flavor " + flavor);
		}
		return mAreaId;
	}
}
