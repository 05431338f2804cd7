package de.brilaro.cewe.applib.core.ui.task.order_status

/**
 * An order status was asked for without an order id.
 */
class MissingOrderIdException : Exception("no order id given")
