package de.brilaro.cewe.applib.calendar.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.core.math.Vec2f;

import java.io.IOException;

/**
 * Takes a calendar background (colour scheme) dropped on the "this page" or "all pages" target:
 * the target's section decides whether it goes on the shown page or on all pages.
 */
public class DnDIBackground implements ImportHandler, ViewDragTargets.ISectionHandler {
	private final AbsPrjEngineCtrl<?> mPrjEngineCtrl;
	private ViewDragTargets.DropSection mSection = ViewDragTargets.DropSection.BACKGROUND_FOR_ONE;

	public DnDIBackground(AbsPrjEngineCtrl<?> prjEngineCtrl) {
		mPrjEngineCtrl = prjEngineCtrl;
	}

	@Override
	public void setDropSection(ViewDragTargets.DropSection section) {
		mSection = section;
	}

	@Override
	public boolean canImport(Transferable data) {
		return getBackground(data) != null;
	}

	@Override
	public boolean importData(Transferable data, DnDEvent event) {
		AbsAdapterBackgrounds.IBackground background = getBackground(data);
		if (background == null) {
			return false;
		}
		boolean forAll = mSection == ViewDragTargets.DropSection.BACKGROUND_FOR_ALL;
		if (background instanceof AdapterCalendarColorSchemes.BackgroundColorScheme) {
			((AdapterCalendarColorSchemes.BackgroundColorScheme) background).setForAllPages(forAll);
		}
		PEE_Cewe edit = mPrjEngineCtrl.getEngineEdit();
		edit.setContentSection(mSection);
		// the page's cut plane is marked by the engine; the drop point does not matter
		return edit.setContent(background, new Vec2f(0, 0), null);
	}

	private static AbsAdapterBackgrounds.IBackground getBackground(Transferable data) {
		for (String flavor : data.getTransferDataFlavors()) {
			try {
				Object item = data.getTransferData(flavor);
				if (item instanceof AbsAdapterBackgrounds.IBackground) {
					return (AbsAdapterBackgrounds.IBackground) item;
				}
			} catch (IOException e) {
				// not readable in this flavor
			}
		}
		return null;
	}
}
