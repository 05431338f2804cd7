package de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;

/**
 * The price list of event boxes: it is made without a context (see PriceListSpecifics), so it has no
 * view of its own for any step; each step falls through and the default title is kept.
 */
public class ViewCreatorEventbox implements IViewCreator {

	@Override
	public View createFormatOrTypeView(PriceListState state, View.OnClickListener clickListener) {
		return null;
	}

	@Override
	public View createPaperView(PriceListState state, View.OnClickListener clickListener) {
		return null;
	}

	@Override
	public View createCoverOrSizeView(PriceListState state, View.OnClickListener clickListener) {
		return null;
	}

	@Override
	public View createPriceListView(PriceListState state, View.OnClickListener clickListener) {
		return null;
	}

	@Override
	public String getTitleForState(PriceListState state) {
		return null;
	}
}
