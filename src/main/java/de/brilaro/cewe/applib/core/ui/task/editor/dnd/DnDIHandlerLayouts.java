package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.resources.layout.Template;

/**
 * Takes a layout dragged from the layouts bar onto a page of the project view: the page under the
 * drop gets the layout.
 */
public class DnDIHandlerLayouts implements ImportHandler
{
	private final AbsPrjEngineCtrl<?> mCtrl;

	public DnDIHandlerLayouts(AbsPrjEngineCtrl<?> ctrl)
	{
		mCtrl = ctrl;
	}

	@Override
	public boolean canImport(Transferable data)
	{
		return DnDIHandlerBackgrounds.item(data) instanceof Template;
	}

	@Override
	public boolean importData(Transferable data, DnDEvent event)
	{
		Object template = DnDIHandlerBackgrounds.item(data);
		return template instanceof Template && mCtrl.dropOnPlane(template, event.getMotionEvent());
	}
}
