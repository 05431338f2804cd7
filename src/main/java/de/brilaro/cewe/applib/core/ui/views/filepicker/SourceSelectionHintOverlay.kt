/*
 * A hint overlay that fills its title and info text with the overview hint strings when it is
 * constructed.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.maic.views.detail.DefaultHintOverlay

class SourceSelectionHintOverlay(context: Context) : DefaultHintOverlay(context) {

    init {
        layout.binding.hintOverlayTitle.text =
            context.resources.getString(R.string.maic_hint_overview_title)
        layout.binding.hintOverlayInfo.text =
            context.resources.getString(R.string.maic_hint_overview_text)
    }
}
