/*
 * Builds the shopping-cart article summaries and the cart total. Projects of type PHOTODESK_XTCI
 * have their article quantities summed across all projects and are priced per article through the
 * article provider. Every other project contributes its own total price. The sort order registered
 * through addArticleSummariesSortOrder is shared state in this object, and
 * getSortedArticleSummaries only follows it if it was registered before the call.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager
import de.brilaro.cewe.resources.internal.ImplArticleProvider
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.enums.DeliveryType
import de.brilaro.cewe.xtci.enums.DiscountType
import de.brilaro.core.collections.ArrayIndexComparator
import de.brilaro.core.i18n.Money

import org.slf4j.LoggerFactory

object UtilArticleSummaries {

    /**
     * Grows with each registration call and is never cleared, so repeated calls append ids again.
     */
    private val articleSummariesSortOrder: MutableList<Int> = mutableListOf()

    @JvmStatic
    fun addArticleSummariesSortOrder(sortedArticleIds: IntArray) {
        for (i: Int in sortedArticleIds) {
            articleSummariesSortOrder.add(i)
        }
    }

    private fun getSummarizedPriceArticleQuantities(projects: List<ModelProject>): Map<Int, Int> {

        val summarizedPriceProjects = projects.filter { needsSummarizePrices(it) }

        // Per-article sums across projects, for example {5:2, 7:1} and {5:3} give {5:5, 7:1};
        // projects of other types add nothing.
        val summarizedPriceProductsQuantitiesAccumulated = summarizedPriceProjects
                .flatMap { it.articleQuantityMap.entries }
                .groupBy({ it.key }) { it.value }
                .mapValues { it.value.sum() }

        return summarizedPriceProductsQuantitiesAccumulated
    }

    @JvmStatic
    fun needsSummarizePrices(project: ModelProject): Boolean {
        return PhotoworldProjectType.PHOTODESK_XTCI == project.type
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getSortedArticleSummaries(context: Context, projects: List<ModelProject>): List<ModelArticleSummary> {
        val summarizedPriceProductsQuantitiesAccumulated = getSummarizedPriceArticleQuantities(projects)

        return getSortedArticleSummaries(context, summarizedPriceProductsQuantitiesAccumulated)
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getSortedArticleSummaries(context: Context, articleQuantities: Map<Int, Int>): List<ModelArticleSummary> {
        val articleProvider = AbsApplicationCewe.getCeweResources(context).articleProvider


        // Built from the registered ids at call time, so ids added later only affect later calls.
        val comparator = ArrayIndexComparator.of(articleSummariesSortOrder)
        // An article unknown to the provider is logged and dropped, so the list can be shorter
        // than the map.
        return articleQuantities.toSortedMap(comparator).mapNotNull { (k, v) ->
            try {
                val typeObject = CEWECartManager.getDefaultArticleDeliveryType(articleProvider, k)
                ModelArticleSummary(k, v, articleProvider.getArticlePricesWithQuantity(k, v, typeObject, true))

            } catch (e: EntityNotFoundException) {
                LoggerFactory.getLogger(UtilArticleSummaries::class.java).error("Missing article removed from article summary calculation: $k", e)
                return@mapNotNull null
            }
        }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getTotalPrice(context: Context, projects: List<ModelProject>): Money {
        val certResources = AbsApplicationCewe.getCeweResources(context)
        val articleProvider = certResources.articleProvider
      

        // Starts at zero in the provider's currency, so every project price added must share that
        // currency.
        var totalPriceNonXTCI = Money.moneyOf(articleProvider.currency, 0L)

        // Summed-price projects are skipped here because their articles are priced below from the
        // combined quantities, and adding them here as well would count them twice.
        projects.forEach { project ->
            if (!needsSummarizePrices(project))
                totalPriceNonXTCI = totalPriceNonXTCI.add(project.totalPriceMoney)
        }

        val mapItems = getSummarizedPriceArticleQuantities(projects)

        var totalPrice = totalPriceNonXTCI
        mapItems.forEach {
            try {
                val typeObject = CEWECartManager.getDefaultArticleDeliveryType(articleProvider, it.key)
                // Each article is priced once on its summed quantity across all projects, not per
                // project.
                totalPrice = totalPrice.add(articleProvider.getArticlePriceMultipliedByQuantity(it.key, it.value, typeObject, true))
            }catch (e: EntityNotFoundException) {
                // The article is left out, so the total is lower rather than the call failing.
                LoggerFactory.getLogger(UtilArticleSummaries::class.java).error("Could not get deliveryType", e)
                // a missing article is left out of the total
            }
        }

        return totalPrice
    }

    @JvmStatic
    fun getPriceText(context: Context, priceWithQuantity: ImplArticleProvider.PriceWithQuantity): String {
        val price = Formatter.formatMoney(context, Money.moneyOf(priceWithQuantity.currency, priceWithQuantity.price.price.toLong()))
        // On-site delivery is tested first, so it takes precedence over the discount type.
        return if (priceWithQuantity.price.deliveryType == DeliveryType.ON_SITE.id) {
            context.getString(R.string.every_photo_price, price)
        } else if (priceWithQuantity.price.type == DiscountType.PHOTO_BASE_PRICE.id) {
            context.getString(R.string.basic_price_x_photos_for, priceWithQuantity.basePackageSize.toString(), price)
        } else if (priceWithQuantity.price.type == DiscountType.PHOTO_ADDITIONAL_PRICE.id) {
            // With quantity 3 this gives "3× ", then the additional-photo text and the price.
            priceWithQuantity.quantity.toString() + "× " + context.getString(R.string.each_additional_photo) + " " + price
        } else {
            priceWithQuantity.quantity.toString() + "× " + context.getString(R.string.every_photo_price, price)
        }
    }
}
