/*
 * Turns the keep-screen-on window flag on or off for the Activity behind a context; when no
 * Activity or window is resolved, the calls do nothing.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import android.view.WindowManager
import de.brilaro.android.core.utils.UtilsAndroid

class UtilDisplay {

    companion object {

        //todo clear the flag when activity closes?
        @JvmStatic
        fun keepScreenOn(context: Context) {
            UtilsAndroid.contextToActivity(context)?.let {
                it.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        @JvmStatic
        fun clearScreenOn(context: Context) {
            UtilsAndroid.contextToActivity(context)?.let {
                it.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
