package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;

import de.brilaro.cewe.resources.ArticleProvider;

/**
 * What an app adds to the price list: the view creators of the categories it shows in steps of
 * their own.
 */
public interface IPriceListSpecifics {

	boolean isViewCreatorAvailable(PriceListCategories category);

	IViewCreator getViewCreatorForCategory(PriceListCategories category, Context context, AbsViewPriceList.IStringProviderPriceList stringProvider,
			ArticleProvider articleProvider, ViewCreatorPricelist viewPriceListCallback);
}
