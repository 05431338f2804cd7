/*
 * Click listener that hands a UtilPhotobookPricelistRunnable for the clicked view to Forked.fork
 * to run.
 */
package de.brilaro.cewe.applib_book.utils

import android.view.View
import de.brilaro.core.concurrent.Forked

internal object UtilPhotobookPricelistClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        Forked.fork(UtilPhotobookPricelistRunnable(v))
    }
}
