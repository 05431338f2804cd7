/*
 * Holds the texts of a price breakdown by quantity and renders them either as a description string
 * or as a popup view that reads this model. Every field defaults to empty, so an instance can
 * carry only an error.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import android.view.View

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.views.pricePopup.QuantitativePricePopupView

class QuantitativePriceDetails(val title: String = "", val subtitleFormat: String = "", val subtitleEditorName: String = "",
                               val priceWithQuantities: List<PriceWithQuantity> = emptyList(),
                               val totalPrice: String = "", val disclaimer: String = "", val error: Throwable? = null) {

    /**
     * Computed once at construction from the HTML disclaimer, so later code reads plain text.
     */
    val unformattedDisclaimer = WDYHtml.fromHtml(disclaimer, 63, null, CustomTagHandler()).toString()

    fun getPriceWithQuantitiesDescription(context: Context) : String {
        val builder = StringBuilder()
        for(x in priceWithQuantities){
            // Writes one line per entry, with a line break after every entry including the last.
            // An empty list gives an empty string.
            builder.append(context.getString(R.string.basic_price_addon, x.quantity, x.priceDescription, x.priceText))
            builder.appendln()
        }

        return builder.toString()
    }

    fun getSimplePopupView(context: Context) : View{
        val popup = QuantitativePricePopupView(context)
        popup.setModel(this)

        return popup
    }

    class PriceWithQuantity(val quantity : Int, val priceDescription : String, val priceText : String){
        val quantityText : String

        init {
            // For a quantity of 3 this gives "3×".
            quantityText = "$quantity×"
        }
    }

}
