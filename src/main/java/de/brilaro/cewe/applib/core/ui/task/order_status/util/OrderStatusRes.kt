package de.brilaro.cewe.applib.core.ui.task.order_status.util

import de.brilaro.cewe.applib.core.R

/**
 * The icon and text of each order status XTCI reports (its name is the status string).
 */
enum class OrderStatusRes(private val drawableRes: Int, private val textRes: Int) {
    RECEIVED(R.drawable.ic_orderstatus_received, R.string.order_status_received),
    IN_PRODUCTION(R.drawable.ic_orderstatus_in_production, R.string.order_status_in_production),
    SHIPPED(R.drawable.ic_orderstatus_shipped, R.string.order_status_shipped);

    fun getDrawableRes(): Int = drawableRes

    fun getTextRes(): Int = textRes
}
