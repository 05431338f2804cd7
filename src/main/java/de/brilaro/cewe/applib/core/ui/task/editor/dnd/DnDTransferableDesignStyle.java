package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * A dragged design style (of a calendar): the name of its style sheet.
 */
public class DnDTransferableDesignStyle implements Transferable
{
	public static final String DESIGN_STYLE_FLAVOR = "application/x-cewe-design-style";

	private final String mStylesheet;

	public DnDTransferableDesignStyle(String stylesheet)
	{
		mStylesheet = stylesheet;
	}

	@Override
	public String[] getTransferDataFlavors()
	{
		return new String[]{DESIGN_STYLE_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(String flavor)
	{
		return DESIGN_STYLE_FLAVOR.equals(flavor);
	}

	@Override
	public String getTransferData(String flavor) throws IOException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new IOException("unsupported flavor " + flavor);
		}
		return mStylesheet;
	}

	/**
	 * A dropped design style as the background of one page or of all pages.
	 */
	public static class DesignStyleBackground implements AbsAdapterBackgrounds.IBackground
	{
		private final String mStylesheet;
		private final boolean mForAllPages;

		public DesignStyleBackground(String stylesheet, boolean forAllPages)
		{
			mStylesheet = stylesheet;
			mForAllPages = forAllPages;
		}

		public String stylesheet()
		{
			return mStylesheet;
		}

		@Override
		public boolean isForAllPages()
		{
			return mForAllPages;
		}

		/**
		 * A style sheet is no resource of its own.
		 */
		@Override
		public Id getUri()
		{
			return null;
		}
	}
}
