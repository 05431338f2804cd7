/*
 * Fills a price popup from QuantitativePriceDetails with a subtitle, the per-quantity table, the
 * total and a disclaimer. The layout depends on how many quantity entries there are.
 */
package de.brilaro.cewe.applib.core.ui.views.pricePopup

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import de.brilaro.cewe.applib.core.databinding.QuantitativePricePopupBinding
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails

class QuantitativePricePopupView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttrs, defStyleRes) {
    val binding = QuantitativePricePopupBinding.inflate(LayoutInflater.from(context), this, true)
    fun setModel(priceDetails: QuantitativePriceDetails) {
        binding.subtitle.text = priceDetails.subtitleEditorName
        // The table's own sum row is turned off because this popup shows the total in its own text
        // below the table.
        binding.priceInfo.setModel(priceDetails, showPriceSum = false)
        // For example, two entries give a visible table and end-aligned texts, while one entry or
        // none hides the table frame and aligns the total and the disclaimer to the start.
        val hasMultipleQuantities = priceDetails.priceWithQuantities.size > 1
        val textAlignment = if (hasMultipleQuantities) Gravity.END else Gravity.START
        binding.priceInfoBaseFrame.isVisible = hasMultipleQuantities
        binding.totalPriceText.gravity = textAlignment
        binding.disclaimerText.gravity = textAlignment
        binding.totalPriceText.text = priceDetails.totalPrice
        binding.disclaimerText.text = priceDetails.unformattedDisclaimer
    }

}
