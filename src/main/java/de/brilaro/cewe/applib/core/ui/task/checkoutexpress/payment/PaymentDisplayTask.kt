/*
 * A Runnable that PaymentSelectionView.display hands to viewThreads.switchThread. Its fields hold
 * the view, cart state and preselection that PaymentDisplayBlock reads, and it runs that block
 * through GlobalErrorQueue.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment
import de.brilaro.dsError.GlobalErrorQueue

internal class PaymentDisplayTask(
        internal val view: PaymentSelectionView,
        internal val cartState: CartState,
        internal val preselected: Payment?) : Runnable {

    override fun run() {
        try {
            GlobalErrorQueue.run(view.context, PaymentDisplayBlock(this))
        } catch (e: Throwable) {
            // Any throwable escaping the queue goes to the view's listener. If no listener is set,
            // the throwable is dropped.
            view.onUnhandledErrorListener?.onUnhandledError(e)
        }
    }
}
