/*
 * Builds the price details for a design-chooser card from three parts. The first is the design
 * category's addon charge, converted from HTML to plain text. The second is a normal price
 * disclaimer. The third is the article title in bold, which is passed as the product price text.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import de.brilaro.cewe.applib.core.ui.model.PriceDetails
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.utils.CustomTagHandler
import de.brilaro.cewe.applib.core.utils.DesignCategory
import de.brilaro.cewe.applib.core.utils.WDYHtml
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard

object UtilPriceDetailsCard {
    fun getPriceDetails(context: Context, article: Int, category: DesignCategory): PriceDetails {
        val designCategoryPrice = UtilCard.getDesignCategoryAddonPrice(context, category, article)
        // toString drops any spans that fromHtml produced, so only the plain charge text is kept.
        val designCategoryPriceChargeHtml = WDYHtml.fromHtml(designCategoryPrice, Html.FROM_HTML_MODE_COMPACT, null, CustomTagHandler()).toString()
        val priceDisclaimer = PriceDisclaimer.getPriceDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true)
        val productPriceBuilder = SpannableStringBuilder()
        val boldSpan: Any = StyleSpan(Typeface.BOLD)
        // len is 0 because the builder is new, so the bold span covers the whole title.
        val len = productPriceBuilder.length
        productPriceBuilder.append(ProjectSpecifics.getArticleTitle(context, article))
        productPriceBuilder.setSpan(boldSpan, len, productPriceBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // Makes an immutable copy that keeps the bold span.
        val productPrice = SpannedString(productPriceBuilder)
        return PriceDetails(productPrice, designCategoryPriceChargeHtml, priceDisclaimer)
    }
}
