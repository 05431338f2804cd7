/*
 * Builds the PriceDetails for a prints project: a breakdown with a bold title per article and one
 * line per price entry, a total price, a disclaimer and a short quantity line. The two public
 * entry points differ only in where the article summaries come from. One uses the project's own
 * prints, the other applies one print type to every photo, and both hand off to
 * fromArticleSummaries. XTCI projects use the XTCI summary helper and every other prints project
 * uses the DFM one. When prices are hidden by configuration, the breakdown text is built the same
 * way, but the total and the disclaimer are left empty and the quantity line carries no price.
 */
package de.brilaro.cewe.applib.print.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.Asterisks
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.model.PriceDetails
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UtilArticleSummaries
import de.brilaro.cewe.applib.print.R
import de.brilaro.cewe.applib.print.model.PrintType
import de.brilaro.cewe.applib.print.ui.task.b_listprints.util.UtilArticleSummariesDfm
import de.brilaro.cewe.applib.print.ui.task.b_listprints.util.UtilArticleSummariesXtci
import de.brilaro.cewe.prints.CWProjectAbstractPrints
import de.brilaro.cewe.prints.CWProjectXTCIPrints
import de.brilaro.cewe.xtci.enums.DeliveryType
import de.brilaro.core.i18n.Money

import kotlin.text.appendln

object UtilPrintPriceDetails {
    @JvmStatic
    @Throws(InterruptedException::class)
    fun fromPrints(context: Context, project: CWProjectAbstractPrints): PriceDetails {
        // Picks the summary source by project type; the photo count passed on is the number of
        // prints, while copies are counted from the summaries.
        val articleSummaries =
            if (project is CWProjectXTCIPrints) UtilArticleSummariesXtci.getArticleSummaries(
                context,
                project
            )
            else UtilArticleSummariesDfm.getArticleSummaries(context, project)

        return fromArticleSummaries(context, project.prints.size, articleSummaries)
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    private fun fromArticleSummaries(
        context: Context,
        nPhotos: Int,
        articleSummaries: List<ModelArticleSummary>
    ): PriceDetails {

        // Total copies is the sum of summary quantities, e.g. summaries of 10 and 5 give 15.
        val nCopies = articleSummaries.sumBy { it.quantity }

        // An empty list here is what makes the result leave out the total price and the disclaimer
        // below.
        val priceWithQuantities =
            if (AbsApplicationCewe.getMConfiguration(context).photoworldConfiguration.arePricesHidden()) {
                listOf()
            } else {
                articleSummaries.flatMap { it.priceWithQuantities }
            }

        // Each summary becomes a bold title line, then one line per price entry, with a blank line
        // before the next summary; the builder is then frozen into an immutable SpannedString.
        val priceDetails = SpannableStringBuilder().apply {
            for (summary in articleSummaries) {
                val styleSpan = StyleSpan(Typeface.BOLD)
                // Start offset of the title, so the bold span covers exactly the title and its
                // line break.
                val index = length
                val name = UtilPrintInfo.getProductName(
                    context,
                    PrintType.fromArticleId(context, summary.articleId)
                )
                append(context.getString(R.string.price_details_titles, summary.quantity, name))
                    .appendln()
                setSpan(styleSpan, index, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                for (priceWithQuantity in summary.priceWithQuantities) {
                    append(UtilArticleSummaries.getPriceText(context, priceWithQuantity)).appendln()
                }

                // Identity check against the last element keeps a trailing blank line off the end
                // of the breakdown.
                if (summary !== articleSummaries.last()) {
                    appendln()
                }
            }
        }.let { SpannedString(it) }

        val photosText = context.resources.getQuantityString(
            R.plurals.foto_x,
            nPhotos,
            nPhotos
        )
        val copiesText = context.resources.getQuantityString(
            R.plurals.copies_x_capital_letter,
            nCopies,
            nCopies
        )
        // the photo count is only shown when it differs from the number of copies
        val quantityText = if (nCopies != nPhotos) "$photosText, $copiesText" else copiesText

        // Taken when prices are hidden or when there are no summaries at all.
        return if (priceWithQuantities.isEmpty()) {
            PriceDetails(
                priceDetails,
                "",
                "",
                quantityText
            )
        } else {
            // The total is expressed in the first entry's currency and applied to every entry.
            val currencyCode = priceWithQuantities.first().currency
            // Sum of quantity times unit price over all entries, e.g. 10 at 12 and 5 at 20 give
            // 120 + 100 = 220; the sum is widened to Long only after it is computed.
            val priceTotal = priceWithQuantities.sumBy { it.quantity * it.price.price }.toLong()
            val finalPrice = Money.moneyOf(currencyCode, priceTotal)
            val finalPriceText = Formatter.formatMoney(context, finalPrice, Asterisks.LEVEL_ONE)
            // The disclaimer type follows the first entry only: on-site delivery selects the
            // checkout disclaimer, anything else the normal one.
            val checkoutMode =
                priceWithQuantities.first().price.deliveryType == DeliveryType.ON_SITE.id

            PriceDetails(
                priceDetails,
                finalPriceText,
                PriceDisclaimer.getPriceDisclaimer(
                    context,
                    if (checkoutMode) PriceDisclaimer.DisclaimerType.CHECKOUT else PriceDisclaimer.DisclaimerType.NORMAL,
                    true
                ),
                "$quantityText \u2013 $finalPriceText"
            )
        }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun fromSettingsForAllPrints(
        context: Context,
        printType: PrintType,
        quantity: Int,
        project: CWProjectAbstractPrints
    ): PriceDetails {
        val nPhotos = project.prints.size
        // Every photo gets the same quantity, so 12 prints at quantity 3 make one summary for 36
        // copies; since 36 differs from 12, the quantity text then names both counts.
        val nCopies = nPhotos * quantity
        val articleSummaries =
            if (project is CWProjectXTCIPrints) listOf(
                UtilArticleSummariesXtci.getArticleSummary(
                    context,
                    printType,
                    nCopies
                )
            )
            else listOf(
                UtilArticleSummariesDfm.getArticleSummary(
                    context,
                    printType,
                    nCopies,
                    project
                )
            )

        return fromArticleSummaries(context, nPhotos, articleSummaries)
    }
}
