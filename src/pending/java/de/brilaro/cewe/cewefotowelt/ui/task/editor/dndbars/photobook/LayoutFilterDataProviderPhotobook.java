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

	private final BarControllerPhotobook mBarController;

	public LayoutFilterDataProviderPhotobook(BarControllerPhotobook barController) {
		mBarController = barController;
	}

	@Override
	public List<FilterOption> getOptions() throws InterruptedException {
		mBarController.isConstructed();
		List<FilterOption> options = new ArrayList<>();
		FilterOptionPhotobook current = mBarController.getFilterOptionForCurrentPage(mBarController.getBookEditor().getDesignStyle().getId());
		if (current != null) {
			options.add(current);
		}
		return options;
	}

	/**
	 * The book's own design style, the first option.
	 */
	@Override
	public FilterOption getPreSelectedOption(List<FilterOption> options) {
		return options.isEmpty() ? null : options.get(0);
	}

	@Override
	public LayoutProvider getLayoutProvider() {
		return mBarController.getEditor().getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider();
	}
}
