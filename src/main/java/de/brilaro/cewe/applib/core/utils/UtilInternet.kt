/*
 * Checks connectivity by requesting an endpoint that answers with HTTP 204 and no body, through a
 * connection instrumented for Firebase Performance Monitoring; the throwing variant turns a failed
 * check into a SocketException.
 */
package de.brilaro.cewe.applib.core.utils

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL

class UtilInternet {
    companion object {

        @JvmStatic
        @JvmOverloads
        @Throws(SocketException::class)
        fun internetOrThrow(timeout: Int = 5000) {
            if (!isInternetAvailable(timeout)) {
                throw SocketException()
            }
        }

        // check if the google clients server can be connected - responds with no data and code 204
        @JvmStatic
        @JvmOverloads
        fun isInternetAvailable(timeout: Int = 5000): Boolean {
            return try {
                val connection = FirebasePerfUrlConnection.instrument(
                    URL("https://clients1.google.com/generate_204")
                        .openConnection()
                ) as HttpURLConnection
                try {
                    // The timeout is in milliseconds and applies to connect and read separately,
                    // so one check can take about twice the value.
                    connection.connectTimeout = timeout
                    connection.readTimeout = timeout

                    connection.connect()
                    val code = connection.responseCode
                    // Any other code, such as a 200 from a network that intercepts the request,
                    // counts as offline.
                    code == 204
                } finally {
                    connection.disconnect()
                }
            } catch (e: Throwable) {
                false
            }
        }
    }
}
