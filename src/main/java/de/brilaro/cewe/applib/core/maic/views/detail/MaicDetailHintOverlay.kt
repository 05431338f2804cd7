/*
 * Hint overlay that fills its title and text from the detail hint strings and keeps the inherited
 * show-once and tap-to-dismiss behavior.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import de.brilaro.cewe.applib.core.R

class MaicDetailHintOverlay(context: Context) : DefaultHintOverlay(context) {

    init {
        layout.binding.hintOverlayTitle.text = context.resources.getString(R.string.maic_hint_detail_title)
        layout.binding.hintOverlayInfo.text = context.resources.getString(R.string.maic_hint_detail_text)
    }
}
