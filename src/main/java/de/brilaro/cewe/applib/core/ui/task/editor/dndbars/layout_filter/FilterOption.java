package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.resources.LayoutProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of the layout filter's style spinner: its name and the layout collections whose layouts
 * it offers (null: all).
 */
public class FilterOption {
	protected final String mDisplayName;
	protected List<String> mLayoutCollections;

	public FilterOption(String displayName, List<String> layoutCollections) {
		mDisplayName = displayName;
		mLayoutCollections = layoutCollections == null ? null : new ArrayList<>(layoutCollections);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public List<String> getLayoutCollections() {
		return mLayoutCollections;
	}

	public void setLayoutCollections(List<String> layoutCollections) {
		mLayoutCollections = layoutCollections;
	}

	/** Adds the option's own restrictions to the filters (none by default). */
	public void addAdditionalFilters(List<LayoutProvider.Filter> filters) {
	}

	@Override
	public String toString() {
		return mDisplayName;
	}
}
