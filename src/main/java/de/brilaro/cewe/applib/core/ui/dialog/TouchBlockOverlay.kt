package de.brilaro.cewe.applib.core.ui.dialog

import android.content.Context
import android.view.View
import android.view.WindowManager

/**
 * The dialog will absolutely do nothing, by intent. Dimming behind it is disabled to avoid any feeling of a progress
 * operation.
 */
class TouchBlockOverlay @JvmOverloads constructor(context: Context, val layout: View = View(context)) :
    OverlayDialog(layout) {

    init {
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Not cancelable, so the back key leaves the overlay in place and the caller must dismiss
        // it.
        setCancelable(false)
    }
}
