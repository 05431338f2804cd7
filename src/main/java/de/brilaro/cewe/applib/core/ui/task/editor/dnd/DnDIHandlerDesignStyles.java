/*
 * Takes a dragged design style. Any transferable with the design style flavor is accepted, and its
 * style sheet name is wrapped in a DesignStyleBackground. That background is dropped through the
 * controller and covers all pages only when the section is BACKGROUND_FOR_ALL.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import java.io.IOException;

import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;

/**
 * Takes a design style dropped on a section of the drag targets (this page or all pages) as the
 * background of the page shown or of every page.
 */
public class DnDIHandlerDesignStyles implements ImportHandler, ViewDragTargets.ISectionHandler
{
	private final AbsPrjEngineCtrl<?> mCtrl;
	/**
	 * The drop covers one page until setDropSection gives another section.
	 */
	private ViewDragTargets.DropSection mSection = ViewDragTargets.DropSection.BACKGROUND_FOR_ONE;

	public DnDIHandlerDesignStyles(AbsPrjEngineCtrl<?> ctrl)
	{
		mCtrl = ctrl;
	}

	@Override
	public void setDropSection(ViewDragTargets.DropSection section)
	{
		mSection = section;
	}

	@Override
	public boolean canImport(Transferable data)
	{
		return data.isDataFlavorSupported(DnDTransferableDesignStyle.DESIGN_STYLE_FLAVOR);
	}

	@Override
	public boolean importData(Transferable data, DnDEvent event)
	{
		try
		{
			String stylesheet = (String) data.getTransferData(DnDTransferableDesignStyle.DESIGN_STYLE_FLAVOR);
			// The section is handed to the edit engine before the drop, so dropOnPlane places the
			// content there.
			mCtrl.getEngineEdit().setContentSection(mSection);
			return mCtrl.dropOnPlane(new DnDTransferableDesignStyle.DesignStyleBackground(stylesheet,
					mSection == ViewDragTargets.DropSection.BACKGROUND_FOR_ALL), event.getMotionEvent());
		}
		catch (IOException e)
		{
			// If the flavor can't be read, the drop is refused.
			return false;
		}
	}
}
