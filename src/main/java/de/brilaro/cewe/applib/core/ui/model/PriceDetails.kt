package de.brilaro.cewe.applib.core.ui.model

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.utils.CustomTagHandler
import de.brilaro.cewe.applib.core.utils.WDYHtml

/**
 * Price details of a product
 */
class PriceDetails(
    /**
     * # Example
     * *1x* Fotobuch 22,5 x 22,5 cm, quer, klick-program, traditional art printswriting
     */
    val description: CharSequence,

    /**
     * # Example
     * 24,85 €
     */
    val totalPrice: String,

    /**
     * HTML string
     *
     * # Example
     * Enthalten sind z.B. folgende Leistungen:
     * <ul>
     * <li>Produktion</li>
     * <li>Verpackung</li>
     * <li>Versand von Deutschland aus</li>
     * <li>gesetzliche MwSt. 19%</li>
     * </ul>
     * Da es sich hierbei um ein Medienprodukt handelt, entfällt für den Versand das Widerrufsrecht.
     * Es gelten allgemeine Druck- und Verlagsbedingungen.
     */
    val disclaimer: String,

    /**
     * # Example
     * 24,85 €
     */
    val bottomBarInfoText: String = totalPrice
) {
    /**
     * The disclaimer text this object has, with all HTML tags removed
     */
    val unformattedDisclaimer: String = WDYHtml.fromHtml(disclaimer, Html.FROM_HTML_MODE_COMPACT, null, CustomTagHandler()).toString()

    /**
     * Creates the text that appears in a [PopupWindow] when the "info" button in the bottom bar
     * is clicked
     *
     * @param context the [Context] used to resolve the accent color
     * @return the popup-text
     */
    fun getPopupText(context: Context): CharSequence {
        val builder = SpannableStringBuilder()

        // append description text
        builder.append(description)
        // Two newlines leave an empty line between description and price.
        builder.append("\n\n")

        // append total price
        val accentColor = ForegroundColorSpan(
            ContextCompat.getColor(context, R.color.accented_button)
        )
        // The price start is reused for three spans, and the accent color applied last runs from
        // here to the very end, so the disclaimer is accented too.
        val accentColorStart = builder.length

        builder.append(totalPrice)
        builder.append("\n")

        // The end is read before the disclaimer is added, so size and bold cover only the price
        // and its newline.
        builder.setSpan(
            RelativeSizeSpan(1.125f),
            accentColorStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            accentColorStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // append disclaimer
        val disclaimerStart = builder.length
        // disclaimerStart is taken before this newline, so the 0.75 size also shrinks the
        // separator line.
        builder.append("\n")
        builder.append(unformattedDisclaimer)
        builder.setSpan(
            RelativeSizeSpan(0.75f),
            disclaimerStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // This is set last so its end is the final length, covering price and disclaimer while the
        // description keeps the default color.
        builder.setSpan(
            accentColor,
            accentColorStart,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Returns an immutable copy, so callers cannot change the spans.
        return SpannedString(builder)
    }
}
