/*
 * Overlay dialog around a MaicEvaluationOverlayView; its cancel button dismisses the dialog and
 * showError forwards to the view.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog

class MaicEvaluationOverlay(context: Context, val layout: MaicEvaluationOverlayView = MaicEvaluationOverlayView(context)) :
    OverlayDialog(layout) {

    init {
        contentView.binding.maicEvaluationCancel.setOnClickListener { dismiss() }
    }

    /**
     * Narrows the inherited content view type so that the evaluation view's binding is reachable.
     */
    override val contentView: MaicEvaluationOverlayView
        get() = super.contentView as MaicEvaluationOverlayView

    fun showError() {
        layout.showError()
    }
}
