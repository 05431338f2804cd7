/*
 * Exposes the position and size of the Rect that UtilWDYPPM.enlargeAreaForDecoration computes from
 * the area. The getters read a lateinit field, so build must run before x, y, width or height is
 * read, or they throw.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Rect
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM

class WidgetStateRectPassepartout(private val area: Area) : WidgetStateRect {

    private lateinit var rect : Rect

    override val x: Number
        get() = rect.left

    override val y: Number
        get() = rect.top

    override val width: Number
        get() = rect.width

    override val height: Number
        get() = rect.height

    override fun build(buildContext: BuildContext) {
        // Locks on the area object, so this computation never overlaps other code that
        // synchronizes on the same area.
        synchronized(area) {
            rect = UtilWDYPPM.enlargeAreaForDecoration(area, null)
        }
    }
}
