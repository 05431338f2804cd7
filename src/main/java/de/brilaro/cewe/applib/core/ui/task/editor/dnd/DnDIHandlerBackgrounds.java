package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import java.io.IOException;

import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;

/**
 * Takes a background dragged from the backgrounds bar and dropped on a section of the drag targets
 * (left, right, this or all pages): the edit engine puts it where the section says.
 */
public class DnDIHandlerBackgrounds implements ImportHandler, ViewDragTargets.ISectionHandler
{
	private final AbsPrjEngineCtrl<?> mCtrl;
	private ViewDragTargets.DropSection mSection;

	public DnDIHandlerBackgrounds(AbsPrjEngineCtrl<?> ctrl)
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
		return item(data) instanceof AbsAdapterBackgrounds.IBackground;
	}

	@Override
	public boolean importData(Transferable data, DnDEvent event)
	{
		Object background = item(data);
		if (!(background instanceof AbsAdapterBackgrounds.IBackground))
		{
			return false;
		}
		mCtrl.getEngineEdit().setContentSection(mSection);
		return mCtrl.dropOnPlane(background, event.getMotionEvent());
	}

	/**
	 * The dragged bar item, in the transferable's first flavor.
	 */
	static Object item(Transferable data)
	{
		try
		{
			String[] flavors = data.getTransferDataFlavors();
			return flavors.length == 0 ? null : data.getTransferData(flavors[0]);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
