package de.brilaro.cewe.grendelppm.context.scope

import android.content.Context
import de.brilaro.cewe.grendelppm.R
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

/**
 * The project being drawn: its render mode, the decoder of its images and the styles its
 * overlays take.
 */
interface BuildScopeProject : BuildScope {
    val mode: RenderMode
    val imageDecoder: InputDecoder

    /**
     * The Android context the styles of the document's overlays are read from.
     */
    fun getThemeContext(document: ProjectDocument): Context

    fun getTheme(document: ProjectDocument): Theme = Theme(
        gridStyle = when {
            mode.modes.contains(R.attr.modeGridRotate) -> R.style.widgetGridRotateStyle
            mode.modes.contains(R.attr.modeGridMove) -> R.style.widgetGridMoveStyle
            else -> 0
        }
    )

    /**
     * @param gridStyle the style of the grid over selected areas, 0 for none
     */
    data class Theme(val gridStyle: Int)
}
