/*
 * Builds price summaries for print articles from the price list of the project's store location.
 * getStoreArticles fetches that store's articles. getArticleSummary picks the matching article's
 * lowest base price and pairs it with the requested quantity. getArticleSummaries groups the
 * project's prints by article id, adds up their quantities and orders the groups by size category
 * before summarizing each group. The store articles and the currency are fetched once there and
 * passed to every getArticleSummary call, so the price lookup is not repeated for each group.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.util

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary
import de.brilaro.cewe.applib.print.model.PrintType
import de.brilaro.cewe.applib.print.util.UtilPrintTypes
import de.brilaro.cewe.prints.CWProjectAbstractPrints
import de.brilaro.cewe.prints.model.Print
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.internal.ImplArticleProvider
import de.brilaro.cewe.xtci.XTCIException
import de.brilaro.cewe.xtci.model.Article
import de.brilaro.core.i18n.CurrencyCode

import org.slf4j.LoggerFactory

object UtilArticleSummariesDfm {

	// should be executed from background thread
	@Throws(InterruptedException::class)
	fun getStoreArticles(context: Context, project: CWProject<*>): List<Article>? {
		// get all prices for the current store, this will be used to find prices for the print articles
		val storeLocation = UtilStoreLocation.getStoreLocation(project)
		// With no store location the result is null, and an XTCIException is logged at debug level
		// and also gives null; callers turn both cases into an empty list with orEmpty.
		return storeLocation?.let {
			val xtciService = AbsApplicationCewe.getXtciService(context)
			try {
				val pricesResponse = UtilPrintTypes.getPrices(context, storeLocation, xtciService)
				pricesResponse.content.articles.articles
			} catch (e: XTCIException) {
				LoggerFactory.getLogger(UtilArticleSummariesDfm::class.java)
					.debug("Could not retrieve price for storeLocation: $storeLocation", e)
				null
			}
		}
	}

	/**
	 * JvmOverloads lets Java callers leave out the trailing defaults, but the default for
	 * allStoreArticles fetches store prices again on every such call.
	 */
	@JvmStatic
	@JvmOverloads
	@Throws(InterruptedException::class)
	fun getArticleSummary(
		context: Context,
		printType: PrintType,
		quantity: Int,
		project: CWProject<*>,
		allStoreArticles: List<Article> = getStoreArticles(context, project).orEmpty(),
		currencyCode: CurrencyCode = AbsApplicationCewe.getCeweResources(context).articleProvider.currency,
	): ModelArticleSummary {
		val articleId = printType.articleId
		val article = allStoreArticles.firstOrNull { it.id == articleId }

		// A missing article or one without base prices gives an empty price list; with base prices
		// 0.19 and 0.15, the 0.15 entry is the one used.
		val cheapestPriceWithQuantity = article?.basePrices?.prices?.minByOrNull { it.price }?.let {
			ImplArticleProvider.PriceWithQuantity(
				it,
				quantity,
				articleId,
				printType.name,
				currencyCode,
				null
			)
		}

		return ModelArticleSummary(
			articleId = articleId,
			articleQuantity = quantity,
			pricesWithQuantity = cheapestPriceWithQuantity?.let { listOf(it) } ?: emptyList()
		)
	}

	// should be executed from background thread
	@JvmStatic
	@Throws(InterruptedException::class)
	fun getArticleSummaries(context: Context, project: CWProjectAbstractPrints): List<ModelArticleSummary> {
		val allStoreArticles = getStoreArticles(context, project).orEmpty()
		val articleProvider = AbsApplicationCewe.getCeweResources(context).articleProvider
		val currencyCode = articleProvider.currency

		// groupBy never produces an empty group, so first() always finds a print; two prints of
		// one article with quantities 3 and 2 give a single summary with quantity 5.
		return project.prints
			.map { PrintArticle.fromPrint(context, it) }
			.groupBy { it.printType.articleId }
			.values
			.sortedBy { it.first().printType.sizeCategory }
			.map { printsOfSameSize ->
				val firstPrint = printsOfSameSize.first()
				val totalQuantity = printsOfSameSize.sumOf { it.quantity }

				getArticleSummary(context, firstPrint.printType, totalQuantity, project, allStoreArticles, currencyCode)
			}
	}

	private class PrintArticle(
		val printType: PrintType,
		val quantity: Int,
	) {

		companion object {
			fun fromPrint(context: Context, print: Print): PrintArticle {
				return PrintArticle(
					printType = PrintType.fromId(context, print.articleId().get()),
					quantity = print.quantity().get()
				)
			}
		}
	}

}
