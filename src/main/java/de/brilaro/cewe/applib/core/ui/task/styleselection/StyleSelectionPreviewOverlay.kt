/*
 * Shows a style preview in an overlay dialog that closes when the preview is tapped.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context

import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog

import std.datasource.DTO

open class StyleSelectionPreviewOverlay(context: Context, val layout: StyleSelectionPreviewOverlayView = StyleSelectionPreviewOverlayView(context)) : OverlayDialog(layout) {

    fun show(loader: StyleSelectionPreviewView.PreviewLoader, style: DTO) {
        // The content is filled before the dialog is shown.
        layout.display(loader, style)
        super.show()

        // The listener is set after show, so each call replaces the previous one.
        layout.styleSelectionView.setOnClickListener { dismiss() }
    }
}
