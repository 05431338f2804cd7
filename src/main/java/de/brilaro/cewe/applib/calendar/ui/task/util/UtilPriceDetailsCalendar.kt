package de.brilaro.cewe.applib.calendar.ui.task.util

import android.content.Context
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.calendar.ui.task.assistent.ModelStyleCalendar
import de.brilaro.cewe.applib.core.ui.Asterisks
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer.DisclaimerType
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails.PriceWithQuantity
import de.brilaro.cewe.applib.core.utils.UtilArticles
import de.brilaro.cewe.resources.AddonCategory
import de.brilaro.core.i18n.Money

object UtilPriceDetailsCalendar {

    /**
     * The total is the base price plus at most one DesignContent surcharge. Each surcharge is
     * listed with quantity 1, so a base of 19.99 plus a surcharge of 5.00 gives two entries and
     * 24.99.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun getPriceDetails(context: Context, articleId:Int, modelStyleCalendar: ModelStyleCalendar) : QuantitativePriceDetails {
        var price: Money
        val provider = UtilArticles.getArticleProvider(context)
        val priceList: MutableList<PriceWithQuantity> = ArrayList()
        // Starting from zero in the provider currency keeps every later add in the same currency.
        price = Money.moneyOf(provider.currency, 0L)

        // Add the base price of the whole product.
        val basePriceCalendar = provider.getArticleBasePrice(articleId)
        priceList.add(PriceWithQuantity(1, context.getString(R.string.pl_baseprice), Formatter.formatMoney(context, basePriceCalendar)))
        price = price.add(basePriceCalendar)

        // Fetch the article for the given article id.
        val article = provider.getArticleById(articleId)

        val priceClass = modelStyleCalendar.priceClass
        // With no price class, only the base price is charged.
        if (priceClass != null) {
            // Iterate over all add-ons to find the one that corresponds to the selected price class.
            for (pAddOn in provider.getAddOnsByArticle(article.id, AddonCategory.DesignContent)) {
                if (priceClass == pAddOn.productClass) {
                    // Only the first entry of the add-on's base prices is used.
                    val addSurcharge = Money.moneyOf(provider.currency, pAddOn.basePrices.prices[0].price.toLong())
                    priceList.add(PriceWithQuantity(1, pAddOn.name, Formatter.formatMoney(context, addSurcharge)))
                    price = price.add(addSurcharge)
                    // This stops at the first match, so a surcharge is never added twice.
                    break
                }
            }
        }

        // Build the price details with the overall price and the disclaimer.
        val priceDisclaimerText = PriceDisclaimer.getShortDisclaimer(context, DisclaimerType.NORMAL, true)
        return QuantitativePriceDetails(
                article.name,
                article.name,
                article.editorName,
                priceList,
                Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE), // LEVEL_ONE asterisk because the quantity is always 1 in this price calculation (see priceDisclaimerText)
                priceDisclaimerText)
    }

}
