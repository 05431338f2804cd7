/*
 * Hit-tests touch points against an area's rectangle during the build pass and reports the hits;
 * apart from an optional border outline, it adds no content. The nearest BuildScopeTouchable
 * ancestor supplies the touch points and receives each hit as a TouchedArea. The nearest
 * BuildScopeRootElement supplies the relative transform of the target container, which is inverted
 * to map the points.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeRootElement
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeTouchable
import de.brilaro.cewe.grendelppm.touch.TouchedArea
import de.brilaro.cewe.grendelppm.touch.times
import de.brilaro.cewe.grendelppm.util.contains
import de.brilaro.cewe.grendelppm.util.drawOn
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.grendel.xml.Container

class WidgetTouch(
    private val area: Area,
    private val rect: WidgetStateRect,
) : Widget {

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        // search parent for touch
        var touchableContext: BuildContext? = buildContext
        while (touchableContext != null && touchableContext !is BuildScopeTouchable) {
            touchableContext = touchableContext.parent
        }
        // Throws if no touchable ancestor exists, so this widget must be built beneath a
        // BuildScopeTouchable.
        val buildScopeTouchable = requireNotNull(touchableContext as? BuildScopeTouchable)

        if (buildScopeTouchable.drawTouchableRectBorders) {
            rect.drawOn(container, buildContext.grendelContext)
        }
        rect.build(buildContext)
        val touchPoints = buildScopeTouchable.touchPoints.takeIf { it.isNotEmpty() }
        if (touchPoints != null) {
            // to do the hit testing correctly the touch points are mapped by the inverted transformation of the parent
            var rootContext: BuildContext? = buildContext
            while (rootContext != null && rootContext !is BuildScopeRootElement) {
                rootContext = rootContext.parent
            }
            val rootElement = requireNotNull(rootContext as? BuildScopeRootElement).rootElement
            // If the transform cannot be inverted, the build ends without reporting any hit.
            val parentTransform =
                rootElement.relativeTransformOf(container).invert() ?: return false

            // now we are free to use classical matrix algebra for hit testing
            for (tp in touchPoints) {
                val hit = parentTransform * tp
                if (rect.contains(hit)) {
                    // The original touch point is passed on together with the mapped hit point,
                    // and every point inside the rectangle produces its own report.
                    buildScopeTouchable.touchElement(tp, TouchedArea(area, hit))
                }
            }
        }

        return false
    }

}
