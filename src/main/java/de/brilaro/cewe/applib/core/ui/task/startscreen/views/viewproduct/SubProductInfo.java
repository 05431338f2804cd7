/*
 * A plain holder for one product variant's display data. It keeps the title and subtitle, the
 * price both as formatted text and as Money, the page count, the delivery time, and the cover,
 * paper or paper-and-print category it stands for. Nothing is computed or checked. Each field
 * stays null, or 0 for the page count, until its setter fills it.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.i18n.Money;

/**
 * One variant of a product (cover, paper or paper-and-print type) as the product info lists it:
 * title, subtitle, formatted price, page count and delivery time.
 */
public class SubProductInfo {
	private String mTitle;
	private String mSubTitle;
	/**
	 * Already formatted for display, kept beside mMoney; the two are set separately and not tied
	 * together.
	 */
	private String mPrice;
	private Money mMoney;
	/**
	 * Kept as text, the form AdapterSubProductInfo.getDeliveryString takes.
	 */
	private String mDeliveryInDays;
	/**
	 * 0 until set, for products without pages as well.
	 */
	private int mMaxPages;
	/**
	 * Which of the three is set tells what kind of variant this is.
	 */
	private ArticleCover mCover;
	private ArticlePaper mPaper;
	private ArticleCategory mPaperAndPrintCategory;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		mPrice = price;
	}

	public Money getMoney() {
		return mMoney;
	}

	public void setMoney(Money money) {
		mMoney = money;
	}

	public String getDeliveryInDays() {
		return mDeliveryInDays;
	}

	public void setDeliveryInDays(String deliveryInDays) {
		mDeliveryInDays = deliveryInDays;
	}

	public int getMaxPages() {
		return mMaxPages;
	}

	public void setMaxPages(int maxPages) {
		mMaxPages = maxPages;
	}

	public ArticleCover getCover() {
		return mCover;
	}

	public void setCover(ArticleCover cover) {
		mCover = cover;
	}

	public ArticlePaper getPaper() {
		return mPaper;
	}

	public void setPaper(ArticlePaper paper) {
		mPaper = paper;
	}

	public ArticleCategory getPaperAndPrintCategory() {
		return mPaperAndPrintCategory;
	}

	public void setPaperAndPrintCategory(ArticleCategory paperAndPrintCategory) {
		mPaperAndPrintCategory = paperAndPrintCategory;
	}
}
