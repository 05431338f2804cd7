/*
 * Draws an area's colour-stroke border as a Grendel rectangle tinted by a surface colour. Nothing
 * is drawn when that colour's alpha is zero or the settings aren't a colour stroke. Every path
 * returns false, so this widget never counts as a built child in a WidgetContainer.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.util.SurfaceColor
import de.brilaro.cewe.grendelppm.util.setStrokeColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBase
import de.brilaro.cewe.wdyppm.v1.AreaBorder
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Rectangle

class WidgetBorder(
    private val areaBorder: AreaBorder,
    private val surfaceColor: WidgetStateColor
) : Widget {
    private val area = (areaBorder as AreaBase).area
    private lateinit var borderRect: Rectangle

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        surfaceColor.build(buildContext)
        // Alpha is the top byte of the ARGB int; masking after the shift reads it correctly even
        // when the sign bit is set.
        if ((surfaceColor.color shr 24).and(0xFF) == 0) {
            return false
        }
        when (val settings = areaBorder.borderSettings) {
            is BorderSettingsColorStroke -> {
                // Created on the first build and reused afterwards, though it is added to the
                // container again on each build.
                if (!this::borderRect.isInitialized) {
                    borderRect = Rectangle(buildContext.grendelContext)
                }
                borderRect.apply {
                    borderRect.setStrokeColor(
                        SurfaceColor.multiplyColors(
                            settings.color,
                            surfaceColor.color
                        )
                    )
                    val strokePosition = settings.position().get()
                    // The setting's width is multiplied by ten to give the rectangle's stroke
                    // width.
                    strokeWidth = settings.width().get().toDouble() * 10.0
                    // Every edge moves outward by the shift; e.g. width 2 gives strokeWidth 20, so
                    // CENTER shifts by 10, INSIDE by 0 and other positions by 20, and width and
                    // height grow by twice that shift.
                    val dShift = when (strokePosition) {
                        BorderSettingsColorStroke.StrokePosition.CENTER -> -strokeWidth / 2.0
                        BorderSettingsColorStroke.StrokePosition.INSIDE -> 0.0
                        else -> -strokeWidth
                    }
                    x = area.left + dShift
                    y = area.top + dShift
                    width = area.width - 2 * dShift
                    height = area.height - 2 * dShift
                }.also { container.add(it) }
            }
        }
        return false
    }

    // Packs the stroke's RGB components into an opaque ARGB int.
    internal val BorderSettingsColorStroke.color: Int
        get() {
            // Each channel is read as 0..1, scaled to 0..255 and rounded by adding 0.5 before
            // truncation, so 0.5 becomes 128.
            val r = colorRed().get().toFloat()
            val g = colorGreen().get().toFloat()
            val b = colorBlue().get().toFloat()
            var result = 0
            result = result.or((r * 255f + .5f).toInt().shl(16))
            result = result.or((g * 255f + .5f).toInt().shl(8))
            result = result.or((b * 255f + .5f).toInt())
            result = result.or(0xFF.shl(24))
            return result
        }
}
