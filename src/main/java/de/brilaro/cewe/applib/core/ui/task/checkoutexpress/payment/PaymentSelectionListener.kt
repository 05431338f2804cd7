/*
 * Selection listener shared by each payment adapter. It reports an allowed count of -2 and ignores
 * selection events, so callers read the choice from the adapter's selected positions.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter

internal class PaymentSelectionListener : SelectableRecyclerViewAdapter.SelectionListener {
    override fun allowedSelectionCount(): Int =
            -2

    override fun deselected(positions: List<Int>) {
        // empty
    }

    override fun selected(positions: List<Int>) {
        // empty
    }
}
