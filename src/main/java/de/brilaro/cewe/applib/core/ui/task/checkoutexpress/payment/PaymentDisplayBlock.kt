/*
 * Turns the cart's available payments into display models, sorts them, and installs a fresh
 * selection adapter on the view's list. PaymentDisplayTask runs it through the error queue. The
 * adapter is built on the calling thread and is attached only inside the main-thread callback.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.dsError.ErrorQueue

internal class PaymentDisplayBlock(private val task: PaymentDisplayTask) : ErrorQueue.Block {

    override fun run() {
        val paymentModels = task.cartState.availablePayments.toList()
                .map { PaymentSelectionAdapter.createPaymentModel(task.view.context, it) }
        val sorted = PaymentSelectionAdapter.sort(paymentModels)
        // A null preselected payment passes null to the adapter, so nothing starts selected.
        val preselected = task.preselected?.let { PaymentSelectionAdapter.createPaymentModel(task.view.context, it) }
        val paymentSelectionAdapter = PaymentSelectionAdapter(sorted, preselected)
        paymentSelectionAdapter.onSelectionListener = task.view.selection
        // The adapter is assigned on the main thread, so the list changes only once this posted
        // callback runs.
        task.view.viewThreads.main(Runnable {
            task.view.binding.recyclerView.run {
                adapter = paymentSelectionAdapter
            }
        })
    }
}
