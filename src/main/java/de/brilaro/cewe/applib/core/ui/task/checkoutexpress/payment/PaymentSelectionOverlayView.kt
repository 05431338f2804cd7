/*
 * A frame layout holding an action bar, a bottom bar and a PaymentSelectionView. It forwards click
 * listeners, display calls, the error listener and the selected payment to those children, so the
 * overlay dialog never touches the binding.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.PaymentSelectionOverlayViewBinding
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment

class PaymentSelectionOverlayView @JvmOverloads constructor(context: Context,
                                  attrs: AttributeSet? = null,
                                  defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * This must be declared before init, because property initializers run in order and init reads
     * binding.
     */
    private val binding = PaymentSelectionOverlayViewBinding.inflate(LayoutInflater.from(context), this, true)
    val selectedPaymentMethod: PaymentSelectionAdapter.PaymentModel?
        get() = binding.paymentSelectionView.selectedPaymentMethod

    init {
        val applyText = context.resources.getString(R.string.button_apply)
        // Replaces the bottom bar's next-button label with the apply text.
        binding.bottomBar.setNextButtonText(applyText)
    }

    fun setNavigationOnClickListener(listener: View.OnClickListener) {
        binding.actionBar.setNavigationOnClickListener(listener)
    }

    fun setNextOnClickListener(listener: View.OnClickListener) {
        // This click is what PaymentSelectionOverlay reports as success.
        binding.bottomBar.setNextButtonClickListener(listener)
    }

    fun display(cartState: CartState, preselected: Payment?) {
        // Work is handed off to another thread, so the selection is not yet available when this
        // returns.
        binding.paymentSelectionView.display(cartState, preselected)
    }

    fun setOnUnhandledErrorListener(listener: PaymentSelectionView.OnUnhandledErrorListener) {
        binding.paymentSelectionView.onUnhandledErrorListener = listener
    }
}
