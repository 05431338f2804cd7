package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A design style offered in the photobook's layout filter: its layouts are those of its layout
 * collections.
 */
public class FilterOptionPhotobook extends FilterOption {

	private final BarControllerPhotobook mBarController;
	private final String mDesignStyleId;

	public FilterOptionPhotobook(BarControllerPhotobook barController, String displayName, String designStyleId, List<String> layoutCollections) {
		super(displayName, layoutCollections);
		mBarController = barController;
		mDesignStyleId = designStyleId;
	}

	public String getDesignStyleId() {
		return mDesignStyleId;
	}

	/**
	 * The layout collections the design style gives the pages of the group shown now (left and right
	 * page of a double page), each once.
	 */
	public List<String> getLayoutCollectionsForCurrentPage(String designStyleId) throws InterruptedException, DLCManager.DLCManagerException {
		CWResourcesFactory factory = mBarController.getEditor().getCEWE().getModule(CWMResources.class).getFactory();
		DesignStyleV2 designStyle = factory.getDlcManager().getDesignStyle(designStyleId);
		List<String> collections = new ArrayList<>();
		for (PlaneType page : new PlaneType[]{PlaneType.LeftPageBleed, PlaneType.RightPageBleed}) {
			try {
				Orientation orientation = PageProperties.findMatchingOrientation(designStyle, mBarController.getBookEditor().getDocument(),
						factory, mBarController.getPrjGrpId(), page);
				if (orientation == null || orientation.getLayoutCollectionsDesignElementIds() == null) {
					continue;
				}
				for (String id : orientation.getLayoutCollectionsDesignElementIds()) {
					if (!collections.contains(id)) {
						collections.add(id);
					}
				}
			} catch (ApplicationException e) {
				// a page the design style has no rules for adds no collections
				Log.e(getClass(), e);
			}
		}
		return collections;
	}
}
