package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.resources.LayoutProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout filter of the photobook editor: the layouts of the book's design style that fit the
 * page shown now.
 */
public class LayoutFilterDataProviderPhotobook extends LayoutFilterDataProvider {

	private final BarControllerPhotobook mBarControllerPhotobook;

	public LayoutFilterDataProviderPhotobook(BarControllerPhotobook barController) {
		mBarControllerPhotobook = barController;
	}

	/**
	 * The book's own design style, with the layout collections of the page shown now.
	 */
	@Override
	public List<FilterOption> getOptions() throws InterruptedException {
		mBarControllerPhotobook.isConstructed();
		List<FilterOption> options = new ArrayList<>();
		FilterOptionPhotobook current = mBarControllerPhotobook.getFilterOptionForCurrentPage(mBarControllerPhotobook.getBookEditor().getDesignStyle().getId());
		if (current != null) {
			options.add(current);
		}
		return options;
	}

	@Override
	public LayoutProvider getLayoutProvider() {
		return mBarControllerPhotobook.getEditor().getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider();
	}
}
