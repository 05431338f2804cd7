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
        getContentView().binding.expandedImageView.setHideActionBarOnZoom(false)
        // dismiss() below only asks the image view to close. The dialog itself goes away here
        // through super.dismiss().
        getContentView().binding.expandedImageView.setOnClosed {
            super.dismiss()
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun getContentView(): ExpandImageOverlayView {
        return super.getContentView() as ExpandImageOverlayView
    }

    fun show(anchor: View, id: Id, index: Int) {
        // The dialog is shown first so the view is attached before the zoom starts from the
        // anchor.
        show()
        getContentView().binding.expandedImageView.zoomImageFromThumb(anchor, id, index)
    }

    override fun dismiss() {
        getContentView().binding.expandedImageView.closeZoomedImage()
    }
}
