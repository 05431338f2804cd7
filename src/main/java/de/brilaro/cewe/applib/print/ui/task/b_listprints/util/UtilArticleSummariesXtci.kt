/*
 * Builds price summaries for prints from the article provider's prices for each article's default
 * delivery type. getArticleSummaries adds up the quantities per article id and passes that map to
 * UtilArticleSummaries.getSortedArticleSummaries for sorting and pricing. getArticleSummary does
 * the same for one print type with a given quantity.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.util

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UtilArticleSummaries
import de.brilaro.cewe.applib.print.model.PrintType
import de.brilaro.cewe.prints.CWProjectAbstractPrints

object UtilArticleSummariesXtci {

	@JvmStatic
	@Throws(InterruptedException::class)
	fun getArticleSummary(
		context: Context,
		printType: PrintType,
		quantity: Int,
	): ModelArticleSummary {
		val articleId = printType.articleId
		val articleProvider = AbsApplicationCewe.getCeweResources(context).articleProvider
		// The delivery type is resolved first because the provider's price lookup for this article
		// and quantity takes it as an argument.
		val articleDeliveryType = CEWECartManager.getDefaultArticleDeliveryType(articleProvider, articleId)

		val articlePricesWithQuantity = articleProvider.getArticlePricesWithQuantity(
			articleId,
			quantity,
			articleDeliveryType,
			true
		)

		return ModelArticleSummary(
			articleId = articleId,
			articleQuantity = quantity,
			pricesWithQuantity = articlePricesWithQuantity,
		)
	}

	// should be executed from background thread
	@JvmStatic
	@Throws(InterruptedException::class)
	fun getArticleSummaries(context: Context, project: CWProjectAbstractPrints): List<ModelArticleSummary> {
		// Prints that share an article id collapse into one entry, so quantities 2 and 4 under one
		// id become a single entry of 6.
		val amountByArticleId = project.prints
			.groupBy { print -> print.articleId().get().toInt() }
			.mapValues { (_, printsWithSameArticle) ->
				printsWithSameArticle.sumOf { it.quantity().get() }
			}

		return UtilArticleSummaries.getSortedArticleSummaries(context, amountByArticleId)
	}
}
