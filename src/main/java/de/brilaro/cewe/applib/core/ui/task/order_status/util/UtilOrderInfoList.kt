package de.brilaro.cewe.applib.core.ui.task.order_status.util

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.xtci.CodeException
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.dsError.UtilDSError

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pattern of [combinedOrderId] string.
 */
val ORDER_ID_PATTERN = Regex("^([0-9]{6})-([0-9]{6})$")

/**
 * Returns the order date in a readable format.
 */
fun OrderInfoList.Order.getFormattedDate(): String {
    // Locale.US keeps parsing independent of the device locale; no zone is given, so the timestamp
    // is read as device local time. Any other shape fails to parse.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    val date = format.parse(timestamp)
    // The output follows the device's short date style.
    return DateFormat.getDateInstance(DateFormat.SHORT).format(date)
}

/**
 * Returns the order status icon resource id based on the order status.
 */
fun OrderInfoList.Order.getStatusImageRes(): Int {
    return OrderStatusRes.valueOf(status).getDrawableRes()
}

/**
 * Returns the order status text resource id based on the order status.
 */
fun OrderInfoList.Order.getStatusTextRes(): Int {
    return OrderStatusRes.valueOf(status).getTextRes()
}

/**
 * Returns a nicely formatted string of the CEWE provided order IDs.
 *
 * See [ORDER_ID_PATTERN].
 */
val OrderInfoList.Order.combinedOrderId: String
    get() = String.format(
            "%06d-%06d", customer_id, lab_order_id
    )

/**
 * Returns the title of this Position if not null, in any other case a default message containing the article id.
 *
 * @param context the context required for the default text
 *
 * @return the non null title of the position
 */
fun OrderInfoList.Position.getDescription(context: Context): String {
    // Blank titles fall back like null; for example art_id 42 gives the error text followed by ":
    // 42".
    return title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.order_status_error_unknown_article_number) + ": $art_id"
}

/**
 * Returns the first [OrderInfoList.Order] from the [OrderInfoList] fetched for the given orderId.
 *
 * @throws EntityNotFoundException if no order was found
 * @throws CodeException if there was an error with the XTCI
 * @throws InterruptedException if the request was interrupted
 */
@Throws(CodeException::class, InterruptedException::class, EntityNotFoundException::class)
fun getXtciOrder(context: Context, orderId: String): OrderInfoList.Order {
    val orderInfoList = UtilDSError.handleErrors(context, Interrupt.ExceptionalCallable<OrderInfoList, CodeException> {
        val mXtciService = AbsApplicationCewe.getMXtciService(context)
        val xtci = mXtciService.xtci
        // Connects only when the service reports no connection.
        if (xtci.isConnected == false) {
            xtci.connect()
        }
        xtci.getOrderInfo(orderId)
    })
    // Only the first order is used; an empty list throws EntityNotFoundException.
    return orderInfoList.orders.firstOrNull() ?: throw EntityNotFoundException("missing order")
}
