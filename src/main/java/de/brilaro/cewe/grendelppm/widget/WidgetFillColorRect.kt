/*
 * Draws one filled rectangle whose fill is the fill color multiplied by the surface color. Nothing
 * is drawn when either color has zero alpha. The Rectangle object is created on the first drawing
 * build and reused after that; later builds only refresh its fill color and geometry.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.util.SurfaceColor
import de.brilaro.cewe.grendelppm.util.setFillColor
import de.brilaro.cewe.grendelppm.util.setStrokeColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Rectangle

class WidgetFillColorRect(
    private val rect: WidgetStateRect,
    /** color to fill the rectangle with */
    private val fillColor: WidgetStateColor,
    /** background of surface to multiply fillColor */
    private val surfaceColor: WidgetStateColor = WidgetStateColor.OPAQUE
) : Widget {
    private lateinit var backgroundRect: Rectangle
    override fun build(buildContext: BuildContext, container: Container): Boolean {

        surfaceColor.build(buildContext)
        // -0x1000000 is the Int mask 0xFF000000, which keeps only the alpha byte. For example,
        // 0x00FFFFFF masks to 0, so a fully transparent surface stops the build before anything is
        // added.
        if (surfaceColor.color and -0x1000000 == 0x00000000) {
            return false
        }
        fillColor.build(buildContext)
        if (fillColor.color and -0x1000000 == 0x00000000) {
            return false
        }

        // Created once and then reused. The stroke setup happens only here, because later builds
        // only rewrite the fill color and geometry.
        if (!::backgroundRect.isInitialized) {
            backgroundRect = Rectangle(buildContext.grendelContext)
            backgroundRect.strokeWidth = -1.0
            setStrokeColor(backgroundRect, 0)
        }

        // Must run before the geometry is copied, so that x, y, width and height hold this build's
        // values.
        rect.build(buildContext)

        setFillColor(backgroundRect, SurfaceColor.multiplyColors(fillColor.color, surfaceColor.color))
        backgroundRect.x = rect.x.toDouble()
        backgroundRect.y = rect.y.toDouble()
        backgroundRect.width = rect.width.toDouble()
        backgroundRect.height = rect.height.toDouble()
        container.add(backgroundRect)

        // Returns false on every path, whether or not a rectangle was added.
        return false
    }
}
