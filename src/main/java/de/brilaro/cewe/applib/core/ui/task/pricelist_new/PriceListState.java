package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Where the price list stands: the step shown, the category picked and what the price table is to
 * show (an article number or article categories), plus a state a category's creator may keep.
 */
public class PriceListState {

	/**
	 * The steps of the price list in their order.
	 */
	public enum CurrentState {
		CATEGORIES,
		FORMAT_OR_TYPE,
		PAPER,
		COVER_OR_SIZE,
		PRICELIST
	}

	/**
	 * What a category's view creator remembers between its steps.
	 */
	public interface IProductSpecificState {
	}

	private CurrentState mCurrentState = CurrentState.CATEGORIES;
	private PriceListCategories mPriceListCategory;
	private ArticleCategory[] mArticleCategoryToShowInPriceList;
	private int mArticleNrToShowInPriceList = -1;
	private IProductSpecificState mProductSpecificState;

	public CurrentState getCurrentState() {
		return mCurrentState;
	}

	public void setCurrentState(CurrentState currentState) {
		mCurrentState = currentState;
	}

	public PriceListCategories getPriceListCategory() {
		return mPriceListCategory;
	}

	public void setPriceListCategory(PriceListCategories priceListCategory) {
		mPriceListCategory = priceListCategory;
	}

	public ArticleCategory[] getArticleCategoryToShowInPriceList() {
		return mArticleCategoryToShowInPriceList;
	}

	public void setArticleCategoryToShowInPriceList(ArticleCategory... articleCategoryToShowInPriceList) {
		mArticleCategoryToShowInPriceList = articleCategoryToShowInPriceList;
	}

	/**
	 * -1 when no single article is to be shown.
	 */
	public int getArticleNrToShowInPriceList() {
		return mArticleNrToShowInPriceList;
	}

	public void setArticleNrToShowInPriceList(int articleNrToShowInPriceList) {
		mArticleNrToShowInPriceList = articleNrToShowInPriceList;
	}

	public IProductSpecificState getProductSpecificState() {
		return mProductSpecificState;
	}

	public void setProductSpecificState(IProductSpecificState productSpecificState) {
		mProductSpecificState = productSpecificState;
	}
}
