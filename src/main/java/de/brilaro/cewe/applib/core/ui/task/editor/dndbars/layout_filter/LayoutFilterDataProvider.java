package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * What the layout filter offers for the editor's product: the style options (none by default:
 * all layouts), the one chosen at first and the filters every layout must pass. Products with
 * design styles give their own.
 */
public abstract class LayoutFilterDataProvider {

	public List<FilterOption> getOptions() throws InterruptedException {
		return new ArrayList<>();
	}

	/** The option chosen at first: the first one, null if there is none. */
	public FilterOption getPreSelectedOption(List<FilterOption> options) {
		return options.isEmpty() ? null : options.get(0);
	}

	public abstract LayoutProvider getLayoutProvider();

	/** The filters every offered layout passes (none by default). */
	public List<LayoutProvider.Filter> createBaseFilter() {
		return new ArrayList<>();
	}

	/** A note shown above the filter, null for none. */
	public String getDialogInfoString() {
		return null;
	}

	/**
	 * The layouts the filter lets through: those of the option's collections that pass the base
	 * (and option's) filters, with the chosen photo count (-1: any).
	 */
	public List<Template> getLayouts(ViewLayoutFilter.DefaultOnSelectionHandler.CurrentFilter filter) throws InterruptedException {
		final List<LayoutProvider.Filter> filters = createBaseFilter();
		final FilterOption option = filter.getOption();
		if (option != null) {
			option.addAdditionalFilters(filters);
		}
		final LayoutProvider provider = getLayoutProvider();
		final LayoutProvider.LayoutFilterRef ref = option != null ? provider.loadLayoutFilters(option.getLayoutCollections()) : provider.loadLayoutFilters();
		return provider.getLayouts(filters, ref, filter.getPhotoCount());
	}

	/** Adds photo counts the option offers beyond its layouts' (none by default). */
	public void addSpecialPhotocounts(FilterOption option, List<Integer> counts) {
	}
}
