/*
 * Groups ArticleCategory values into the top-level entries of the price list, with each constant
 * holding the article categories it covers. AbsViewPriceList saves these constants by ordinal, so
 * reordering them changes what saved state restores to.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum PriceListCategories {
	PHOTOBOOK(new ArticleCategory[]{ArticleCategory.A6Across, ArticleCategory.A5Across, ArticleCategory.A4Quadratic, ArticleCategory.A4, ArticleCategory.A4Across, ArticleCategory.XlQuadratic}),
	PHOTOS(new ArticleCategory[]{ArticleCategory.Photoprint, ArticleCategory.InstantPrint, ArticleCategory.PrintCreative}),
	EVENTBOX(new ArticleCategory[]{ArticleCategory.EventBox}),
	MOBILECASE(new ArticleCategory[]{ArticleCategory.MobileCase}),
	WALLART(new ArticleCategory[]{ArticleCategory.Poster, ArticleCategory.Photoscreen, ArticleCategory.MaterialAcrylGlass, ArticleCategory.MaterialAluDibond, ArticleCategory.MaterialHardFoam}),
	CARDS(new ArticleCategory[]{ArticleCategory.GreetingCard}),
	POSTCARDS(new ArticleCategory[]{ArticleCategory.Postcards}),
	CALENDAR(new ArticleCategory[]{ArticleCategory.Calendar}),
	PURE(new ArticleCategory[]{ArticleCategory.PureBook});

	private final ArticleCategory[] mCategories;

	PriceListCategories(ArticleCategory[] categories) {
		this.mCategories = categories;
	}

	/**
	 * Returns the enum's own array, so writing to it changes this constant's data for every
	 * caller.
	 */
	public ArticleCategory[] getArticleCategories() {
		return mCategories;
	}

	/**
	 * Returns a new mutable list holding only this constant.
	 */
	public List<PriceListCategories> asList() {
		List<PriceListCategories> categories = new ArrayList<>();
		categories.add(this);
		return categories;
	}


	/**
	 * Returns a new mutable list of all constants in declaration order, which the caller may
	 * change freely.
	 */
	public static List<PriceListCategories> allCategories() {
		ArrayList<PriceListCategories> out = new ArrayList<>();
		Collections.addAll(out, PriceListCategories.values());
		return out;
	}
}
