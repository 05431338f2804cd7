/*
 * Wraps its children in a rotating Grendel matrix node when the area is rotated, and builds them
 * straight into the given container otherwise.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectArea
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix
import kotlin.math.PI

open class WidgetAreaRotation(
    area: Area,
    vararg children: Widget
) : WidgetContainer(*children) {
    private val rect = WidgetStateRectArea(area)
    private lateinit var grendelMatrix: Matrix

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        rect.build(buildContext)
        // Any multiple of 360, negative ones included, skips the extra node.
        return if (rect.rotation % 360 == 0) {
            super.build(buildContext, container)
        } else {
            // The node is made once and reused on later builds; clear and reset run before each
            // new rotation.
            if (!this::grendelMatrix.isInitialized) {
                grendelMatrix = Matrix(buildContext.grendelContext)
            }
            grendelMatrix.clear()
            grendelMatrix.reset()
            grendelMatrix.rotate(
                rect.rotation / 180.0 * PI,
                rect.centerX,
                rect.centerY
            )
            container.add(grendelMatrix)
            super.build(buildContext, grendelMatrix)
        }
    }
}
