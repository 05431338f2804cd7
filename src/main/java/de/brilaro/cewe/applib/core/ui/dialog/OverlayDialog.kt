package de.brilaro.cewe.applib.core.ui.dialog

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * A dialog without title and frame whose view covers the whole window, drawn over the dimmed screen.
 */
open class OverlayDialog(view: View) : Dialog(view.context, android.R.style.Theme_Translucent_NoTitleBar) {
    open val contentView: View = view

    init {
        setContentView(view)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(DEFAULT_DIM)
    }

    companion object {
        private const val DEFAULT_DIM = 0.5f
    }
}
