/*
 * Turns any reported download failure into a RuntimeException wrapping the throwable, ignoring the
 * url and cached file name.
 */
package de.brilaro.cewe.applib_book.utils

import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload

internal object UtilPhotobookChangeConfigErrorCallback : UtilDownload.ErrorCallback {
    override fun onError(url: String?, cachedFileName: String?, throwable: Throwable?) {
        throw RuntimeException(throwable)
    }
}
