/*
 * Shows a full-screen dialog in which a thumbnail is zoomed up into an expanded image view.
 * Closing goes through the view: dismiss() only asks the view to close the zoomed image, and the
 * dialog itself is dismissed through the super.dismiss() call registered with setOnClosed.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context
import android.view.View
import android.view.WindowManager

import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog

import std.datasource.abstractions.dao.Id

class ExpandImageOverlay @JvmOverloads constructor(
    context: Context,
    val layout: ExpandImageOverlayView = ExpandImageOverlayView(context)
) : OverlayDialog(layout) {

    init {
        // The action bar stays visible while the image is zoomed.
        contentView.binding.expandedImageView.setHideActionBarOnZoom(false)
        contentView.binding.expandedImageView.setOnClosed {
            super.dismiss()
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    /**
     * This narrows the type of the dialog's content so that its binding can be reached.
     */
    override val contentView: ExpandImageOverlayView
        get() = super.contentView as ExpandImageOverlayView

    fun show(anchor: View, id: Id, index: Int) {
        // The dialog is shown before the zoom starts, so the expanded view is on screen when
        // zoomFromThumb runs.
        show()
        contentView.binding.expandedImageView.zoomImageFromThumb(anchor, id, index)
    }

    override fun dismiss() {
        contentView.binding.expandedImageView.closeZoomedImage()
    }
}
