/*
 * Supplies display strings and formatted prices to the price list, using Android resources and the
 * article provider of the resources module. Each price-list category maps to a fixed string
 * resource, uppercased when a boolean resource asks for it. An article category is named after the
 * first price-list category that contains it. Lookups that throw EntityNotFoundException are
 * logged and return an empty string, so callers never receive an exception from them.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

public class StringProviderPriceList implements AbsViewPriceList.IStringProviderPriceList {

	public static final String PRODUCT_DEFAULT_STRING = "";
	private CWResourcesFactory mCWResources;
	private Context mController;


	public StringProviderPriceList(Context context) {
		mController = context;
		// The resources factory is fetched once here and reused for every price and name lookup.
		mCWResources = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMResources.class).getFactory();
	}


	@Override
	public String getStringForProductCEWE(PriceListCategories category) {
		int res;
		switch (category) {
			case PHOTOBOOK:
				res = R.string.pl_product_photobook;
				break;
			case PHOTOS:
				res = R.string.fotos;
				break;
			case WALLART:
				res = R.string.st_tile_title_photoscreens;
				break;
			case CARDS:
				res = R.string.pl_product_greetingcards;
				break;
			case POSTCARDS:
				res = R.string.postcard;
				break;
			case CALENDAR:
				res = R.string.calendars;
				break;
			case PURE:
				res = R.string.st_tile_title_pure;
				break;
			case MOBILECASE:
				res = R.string.pl_product_mobilecase;
				break;
			case EVENTBOX:
				res = R.string.productgroup_eventbox;
				break;
			// Categories without a case here return the empty default string, and no uppercasing
			// is applied.
			default:
				return PRODUCT_DEFAULT_STRING;
		}

		String productString = getStringResource(res);
		// The boolean resource can vary by build or configuration, so the same category may show
		// as "Photos" or "PHOTOS".
		if (mController.getResources().getBoolean(R.bool.is_main_product_name_uppercase)) {
			productString = productString.toUpperCase();
		}
		return productString;
	}


	@Override
	public String getStringForProductCEWE(ArticleCategory articleCategory) {
		// The first match in enum declaration order wins. PrintCreative and InstantPrint always
		// fall through to the default string, even when a category contains them.
		for (PriceListCategories plCat : PriceListCategories.values()) {
			if (Arrays.contains(plCat.getArticleCategories(), articleCategory) && !articleCategory.equals(ArticleCategory.PrintCreative) && !articleCategory.equals(ArticleCategory.InstantPrint)) {
				return getStringForProductCEWE(plCat);
			}
		}
		return PRODUCT_DEFAULT_STRING;
	}


	@Override
	public String getPriceString(int artNr, boolean withTax) {
		return UtilProductInfo.getPrice(artNr, withTax, mController, mCWResources.getArticleProvider(), false);
	}


	@Override
	public String getPriceString(ArticleCategory... articleCategories) {

		try {
			// Takes the cheapest base price across all the given categories and formats it with
			// the first-level asterisk marker.
			Money price = mCWResources.getArticleProvider().getCheapestArticleBasePrice(articleCategories);
			return Formatter.formatMoneyOf(mController, price, Asterisks.LEVEL_ONE);
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).error("Failed to get price", e);
			return "";
		}

	}


	@Override
	public String getStringResource(int resId) {
		return mController.getString(resId);
	}

	@Override
	public String getStringForArticle(int cewe_artNr) {
		try {
			// Uses the article's editor name. An unknown article number is logged and gives an
			// empty name.
			return mCWResources.getArticleProvider().getArticleById(cewe_artNr).getEditorName();
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).error("Failed to get name", e);
			return "";
		}
	}

}
