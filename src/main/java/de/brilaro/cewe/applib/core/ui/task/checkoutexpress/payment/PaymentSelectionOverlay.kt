/*
 * A dialog that wraps PaymentSelectionOverlayView and turns its back and next buttons into abort
 * and success callbacks. Callers set the listeners and then call show(cartState, preselected),
 * which starts filling the list before the dialog appears. The success callback gets whatever
 * payment is selected at click time, possibly null. Cancelling only notifies the abort listener.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.WindowManager

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment

class PaymentSelectionOverlay @JvmOverloads constructor(context: Context,
                              val layout: PaymentSelectionOverlayView = PaymentSelectionOverlayView(context))
    : OverlayDialog(layout) {

    /**
     * While this is null, back-button clicks and cancel do nothing.
     */
    var onAbortListener: OnAbortListener? = null
    var onSuccessListener: OnSuccessListener? = null
    val selectedPaymentMethod: PaymentSelectionAdapter.PaymentModel?
        get() = layout.selectedPaymentMethod

    init {
        window?.run {
            addFlags(Int.MIN_VALUE)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
            // The content behind the overlay is left undimmed.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            statusBarColor = context.resources.getColor(R.color.cd_main)
        }
        // The listeners are read at click time, so they may be assigned after construction.
        layout.setNavigationOnClickListener { onAbortListener?.onAbort(this@PaymentSelectionOverlay) }
        // The payment is read when next is clicked. It is null if no adapter is attached yet.
        layout.setNextOnClickListener { onSuccessListener?.onSuccess(this@PaymentSelectionOverlay, layout.selectedPaymentMethod) }
    }

    fun setOnUnhandledErrorListener(listener: PaymentSelectionView.OnUnhandledErrorListener) {
        layout.setOnUnhandledErrorListener(listener)
    }

    fun show(cartState: CartState, preselected: Payment?) {
        // display returns before the list is built, so the dialog may briefly show the previous or
        // an empty list.
        layout.display(cartState, preselected)
        super.show()
    }

    /**
     * super.cancel is not called, so the dialog stays open unless the abort listener dismisses it.
     */
    override fun cancel() {
        onAbortListener?.onAbort(this)
    }

    interface OnAbortListener {
        fun onAbort(dialog: DialogInterface)
    }

    interface OnSuccessListener {
        fun onSuccess(dialog: DialogInterface, result: PaymentSelectionAdapter.PaymentModel?)
    }
}
