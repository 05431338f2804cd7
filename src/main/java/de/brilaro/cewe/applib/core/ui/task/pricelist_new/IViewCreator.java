package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;

/**
 * Builds the views of the price list's steps for a category; a step it has no view for returns
 * null and is skipped.
 */
public interface IViewCreator {

	View createFormatOrTypeView(PriceListState state, View.OnClickListener clickListener);

	View createPaperView(PriceListState state, View.OnClickListener clickListener);

	View createCoverOrSizeView(PriceListState state, View.OnClickListener clickListener);

	View createPriceListView(PriceListState state, View.OnClickListener clickListener);

	/**
	 * The action bar title of the state's step, null for the default one.
	 */
	String getTitleForState(PriceListState state);
}
