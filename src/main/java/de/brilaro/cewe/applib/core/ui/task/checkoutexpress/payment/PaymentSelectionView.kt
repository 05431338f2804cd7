/*
 * A vertical list of payment methods. display hands a PaymentDisplayTask to
 * viewThreads.switchThread, which builds an adapter and attaches it on the main thread.
 * selectedPaymentMethod maps the adapter's first selected position back to its model. Failures
 * that escape GlobalErrorQueue go to onUnhandledErrorListener.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.core.databinding.PaymentSelectionViewBinding
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment
import de.brilaro.cewe.applib.core.utils.viewThreads

class PaymentSelectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    internal val binding = PaymentSelectionViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * This is null until an adapter is attached or while paymentMethods is null. Only the first
     * selected position counts: for example, selected [2] gives paymentMethods[2]. An empty
     * selection makes first() throw.
     */
    val selectedPaymentMethod: PaymentSelectionAdapter.PaymentModel?
        get() = (binding.recyclerView.adapter as? PaymentSelectionAdapter)?.let {
            it.paymentMethods?.let { paymentMethods ->
                paymentMethods[it.selected.first()]
            }
        }
    /**
     * A single listener instance is reused by every adapter that display creates.
     */
    internal val selection = PaymentSelectionListener()
    var onUnhandledErrorListener: OnUnhandledErrorListener? = null

    init {
        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        binding.recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    fun display(cartState: CartState, preselected: Payment?) {
        // Each call starts a new task, and the adapter attached last replaces any earlier one.
        viewThreads.switchThread(PaymentDisplayTask(this, cartState, preselected))
    }

    interface OnUnhandledErrorListener {
        fun onUnhandledError(throwable: Throwable)
    }
}
