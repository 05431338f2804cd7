package de.brilaro.cewe.applib.core.ui.task.order_status.util

import android.content.Context

import java.io.File
import java.io.IOException

class LastOrderFile {

    companion object {

        private const val LAST_SUCCESSFULL_ORDER = "successfulorders"

        /**
         * Read last order stored in file in the app's internal files directory
         * @param context
         */
        @JvmStatic
        fun getLastOrderFromFile(context: Context): String? {
            val orderFile = File(context.filesDir, LAST_SUCCESSFULL_ORDER)

            if (orderFile.exists()) {
                val orders = orderFile.readLines()
                // An empty file returns null like a missing one; otherwise the last line is the
                // result.
                if(orders.isNotEmpty()) {
                    return orders.last()
                }
            }

            return null
        }

        /**
         * Write successful order to file in the app's internal files directory
         * @param context
         * @param order_id
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeSuccessfulOrderToFile(context: Context, order_id: String) {
            val orderFile = File(context.filesDir, LAST_SUCCESSFULL_ORDER)
            // Overwrites the whole file, so it only ever holds the latest order id.
            orderFile.writeText(order_id)
        }

    }

}
