/*
 * Builds the rows of a photo price table as two parallel lists of labels, quantity labels in one
 * and price labels in the other, for one delivery type and the article provider's current input
 * source. handlesAddingBasePrice and handlesAddingPhotoBPrices let the caller pick a layout from
 * the first category and the kinds of discount prices the article has. addBaseArticle then writes
 * rows for base-package pricing, while addNonBaseArticle writes plain per-photo tiers. Every row
 * appends one entry to each list, so the indexes of the two lists stay aligned.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PriceCalculatorPhotos
{

	/**
	 * Supplies the currency and the current input source, and every row filter compares prices
	 * against that input source.
	 */
	private ArticleProvider mArticleProvider;
	private Context         mContext;

	PriceCalculatorPhotos(ArticleProvider articleProvider, Context context)
	{
		mArticleProvider = articleProvider;
		mContext = context;
	}

	/**
	 * True only when the article has a PHOTO_BASE_PRICE discount, the first category is Photoprint
	 * and a non-negative base package size exists for this delivery type and input source. A
	 * failed size lookup is logged and yields false.
	 */
	boolean handlesAddingBasePrice(DeliveryType deliveryType, Article article, ArticleCategory[] categories)
	{
		boolean handlesBasePrice = article.getDiscountPricesOfType(DiscountType.PHOTO_BASE_PRICE.getId(), 1).size() > 0;
		if (handlesBasePrice)
		{
			try
			{
				int basePackageSize = ImplArticleProvider.getBasePackageSize(article.getDiscountPrices(),
						deliveryType,
						mArticleProvider.getInputSource().getId());
				return ArticleCategory.Photoprint.equals(categories[0]) && basePackageSize >= 0;
			}
			catch (EntityNotFoundException e)
			{
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("Could not find basePackageSize: ", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * categories[0] is read unconditionally, so an empty array throws here.
	 */
	boolean handlesAddingPhotoBPrices(Article article, ArticleCategory[] categories)
	{
		return (ArticleCategory.Photoprint.equals(categories[0]) && article.getDiscountPricesOfType(
				DiscountType.QUANTITY.getId(), null).size() > 0);
	}

	/**
	 * True whenever the discount price container exists, even when it holds no prices.
	 */
	boolean needsSpinner(Article article)
	{
		boolean hasDiscountPrices = article.getDiscountPrices() != null;
		return hasDiscountPrices;
	}

	void addBaseArticle(List<String> amounts, List<String> prices, DeliveryType deliveryType, Article article) throws EntityNotFoundException
	{
		// get the base price
		List<Price> basePrices = article.getDiscountPricesOfType(DiscountType.PHOTO_BASE_PRICE.getId());
		// Takes the first base price, so the article must have at least one PHOTO_BASE_PRICE entry
		// or get(0) throws.
		Price basePriceObj = basePrices.get(0);
		Money basePrice = Money.moneyOf(mArticleProvider.getCurrency(), basePriceObj.getPrice());
		int basePhotoAmount = ImplArticleProvider.getBasePackageSize(article.getDiscountPrices(),
				deliveryType,
				mArticleProvider.getInputSource().getId());

		// Read the other prices
		boolean first = true;
		for (Price price : article.getDiscountPrices().getPrices())
		{

			if (price.getType().equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId()) &&
					price.getDeliveryType() == deliveryType.getId() &&
					price.getInputSource() == mArticleProvider.getInputSource().getId())
			{
				// The next tier is looked up by minimum quantity. For example, an additional price
				// at quantity 1 whose next tier starts at 50 gives the label "till 49" for the
				// first row, and later rows get "from q".
				List<Price> nextDiscountPrice = article.getDiscountPricesWithMinQuantity(price.getQuantity() + 1);

				if (nextDiscountPrice.size() > 0)
				{
					if (first)
					{
						first = false;
						amounts.add(
								mContext.getString(R.string.till) + " " + (nextDiscountPrice.get(0).getQuantity() - 1));
					}
					else
					{
						amounts.add(mContext.getString(R.string.from) + " " + price.getQuantity());
					}
				}
				else
				{
					// An empty label for the last tier keeps the amounts list as long as the
					// prices list.
					amounts.add("");
				}
				Money priceForPhoto = Money.moneyOf(mArticleProvider.getCurrency(), price.getPrice());
				// Base-package text and the per-additional-photo price are joined by an HTML line
				// break into one price cell.
				prices.add(mContext.getString(R.string.basic_price_x_photos_for,
						"" + basePhotoAmount, Formatter.formatMoney(mContext,
						basePrice,
						Asterisks.LEVEL_NONE))
						+ "<br>" + mContext.getString(R.string.each_additional_photo)
						+ " " + Formatter.formatMoney(mContext, priceForPhoto, Asterisks.LEVEL_NONE));
			}
			else if (!price.getType().equals(DiscountType.PHOTO_BASE_PRICE.getId()) &&
					price.getDeliveryType() == deliveryType.getId()
					&& price.getInputSource() == mArticleProvider.getInputSource().getId())
			{
				// Any other non-base price that matches the delivery type and input source becomes
				// a "from q" row with a plain per-photo price.
				amounts.add(mContext.getString(R.string.from) + " " + price.getQuantity());
				Money moneyPerItem = Money.moneyOf(mArticleProvider.getCurrency(), price.getPrice());
				prices.add(mContext.getString(R.string.every_photo_price,
						Formatter.formatMoney(mContext, moneyPerItem, Asterisks.LEVEL_NONE)));
			}
		}
	}

	void addNonBaseArticle(List<String> amounts, List<String> prices, DeliveryType deliveryType, Article article) throws EntityNotFoundException
	{
		// The first row covers quantities below the lowest discount tier and shows the article's
		// base price. For example, a first tier at 10 gives "till 9" at the base price, followed
		// by "from 10" at the discount price. The tier list must be non-empty.
		List<Price> firstPrices = article.getDiscountPricesWithMinQuantity(1);
		amounts.add(mContext.getString(R.string.till) + " " + (firstPrices.get(0).getQuantity() - 1));
		Money moneyPerItemFirst = Money.moneyOf(mArticleProvider.getCurrency(),
				article.getBasePrices()
						.getPrice(mArticleProvider.getInputSource().getId(), deliveryType.getId())
						.getPrice());
		prices.add(mContext.getString(R.string.every_photo_price,
				Formatter.formatMoney(mContext, moneyPerItemFirst, Asterisks.LEVEL_NONE)));

		for (Price price : article.getDiscountPrices().getPrices())
		{
			if (price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == mArticleProvider.getInputSource()
					.getId())
			{
				amounts.add(mContext.getString(R.string.from) + " " + price.getQuantity());
				prices.add(mContext.getString(R.string.every_photo_price,
						getPriceString(mContext, price, mArticleProvider, Asterisks.LEVEL_NONE)));
			}
		}
	}

	/**
	 * Wraps the raw price in the provider's currency and formats it at the given asterisk level.
	 */
	private String getPriceString(Context context, Price price, ArticleProvider articleProvider, Asterisks starLevel)
			throws EntityNotFoundException
	{
		Money moneyPerItem = Money.moneyOf(articleProvider.getCurrency(), price.getPrice());
		return Formatter.formatMoney(context, moneyPerItem, starLevel);
	}
}
