/*
 * Copies an area's position, size and rotation into plain fields on each build; the values stay as
 * they were until the next build.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.wdyppm.v1.Area

open class WidgetStateRectArea(private val area: Area) : WidgetStateRect {
    override var x: Float = 0f
    override var y: Float = 0f
    override var width: Float = 0f
    override var height: Float = 0f
    var rotation: Int = 0
        private set

    override fun build(buildContext: BuildContext) {
        // Reads all five values in one block while holding the area's monitor.
        synchronized(area) {
            x = area.left
            y = area.top
            width = area.width
            height = area.height
            rotation = area.rotation
        }
        // we do not invoke super
    }
}
