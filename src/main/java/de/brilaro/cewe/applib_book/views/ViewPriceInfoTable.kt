/*
 * Fills a table layout with one row per priced quantity and, when asked, a bold total row placed
 * under a separator row. setModel clears all children first, so each call rebuilds the table from
 * scratch. Rows are inflated and attached directly to this view in the order of the price list.
 */
package de.brilaro.cewe.applib_book.views

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TableLayout
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.PriceInfoTableRowBinding
import de.brilaro.cewe.applib.book.databinding.PriceInfoTableSumSeparatorBinding
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails

class ViewPriceInfoTable @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : TableLayout(context, attrs) {
    @JvmOverloads
    fun setModel(priceDetails: QuantitativePriceDetails, showPriceSum: Boolean = true) {
        val priceSum: CharSequence
        val ssb = SpannableStringBuilder()
        if (showPriceSum) {
            val sb = StyleSpan(Typeface.BOLD)
            val len = ssb.length
            // The bold span covers exactly the appended total; len is 0 because the builder is
            // still empty. An empty total leaves the builder empty, so no sum row is added.
            ssb.append(priceDetails.totalPrice)
            ssb.setSpan(sb, len, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Makes an immutable copy that keeps the bold span. If showPriceSum is false this text
        // stays empty.
        priceSum = SpannedString(ssb)
        // Without this, repeated calls would add new rows below the old ones.
        removeAllViews()
        for (quantity in priceDetails.priceWithQuantities) {
            val binding = PriceInfoTableRowBinding.inflate(LayoutInflater.from(context), this, true)
            binding.count.text = quantity.quantityText
            binding.name.text = quantity.priceDescription
            binding.price.text = quantity.priceText
        }
        // the sum row is only shown when a total price was added above
        if (priceSum.isNotEmpty()) {
            PriceInfoTableSumSeparatorBinding.inflate(LayoutInflater.from(context), this, true)
            val bindingSum = PriceInfoTableRowBinding.inflate(LayoutInflater.from(context), this, true)
            // The sum row reuses the quantity row layout, so its count column is hidden and the
            // label goes in the name column.
            bindingSum.count.visibility = GONE
            bindingSum.name.text = context.getString(R.string.entire)
            bindingSum.price.text = priceSum
        }
    }
}
