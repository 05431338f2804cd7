package de.brilaro.cewe.applib.core.ui.views.pricePopup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TableLayout
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.view.isGone
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.PriceInfoTableRowBinding
import de.brilaro.cewe.applib.core.databinding.PriceInfoTableSumSeparatorBinding
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails

/**
 * This class takes a [QuantitativePriceDetails] object and shows the price details in an android [TableLayout].
 *
 * The table looks something like this:
 *  __________________________________________________
 * | quantity (1) | product        | price text       |
 * | quantity (2) | product        | price text       |
 * | ...          | ...            | ...              |
 * |              | entire         | total price text |
 *
 * The last row is only shown together with a separator if the price sum is requested.
 */
class ViewPriceInfoTable @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0,
    defStyleRes: Int = 0,
) : TableLayout(context, attrs) {

    /**
     * Loads the provided [priceDetails] into this view.
     *
     * @param priceDetails  the price details to show
     * @param showPriceSum  shows an extra row with a summarized price
     */
    @JvmOverloads
    fun setModel(priceDetails: QuantitativePriceDetails, showPriceSum: Boolean = true) {
        // This stays empty unless showPriceSum is true. It is also empty when totalPrice is empty,
        // even if the sum was requested.
        val totalPriceText = buildSpannedString {
            if (showPriceSum) {
                bold {
                    append(priceDetails.totalPrice)
                }
            }
        }

        // clear previous content
        removeAllViews()

        // one row per quantity
        priceDetails.priceWithQuantities.forEach { priceInfo ->
            PriceInfoTableRowBinding.inflate(LayoutInflater.from(context), this, true).apply {
                // Each row comes from one priceWithQuantities entry, so an empty list yields no
                // quantity rows.
                count.text = priceInfo.quantityText
                name.text = priceInfo.priceDescription
                price.text = priceInfo.priceText
            }
        }

        // The emptiness check covers both a sum that was not requested and an empty total. The
        // separator and the sum row are therefore added together or not at all.
        if (totalPriceText.isNotEmpty()) {
            // separate sum row
            PriceInfoTableSumSeparatorBinding.inflate(LayoutInflater.from(context), this, true)

            // add sum row
            PriceInfoTableRowBinding.inflate(LayoutInflater.from(context), this, true).apply {
                // The quantity cell is hidden so the sum row shows only the label and the bold
                // total.
                count.isGone = true
                name.text = context.getString(R.string.entire)
                price.text = totalPriceText
            }

        }
    }
}
