/*
 * Picks how to draw an image according to its refinement type, which is read again on every build.
 * NONE draws the plain image. DIGITAL_EMBOSSING stacks the refined drawing on top of the plain
 * image, and any other type draws only the refined drawing. Each variant is created lazily, on the
 * first build that selects it.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRefinement
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.cewe.wdyppm.v1.RefinementType
import de.brilaro.grendel.xml.Container

/**
 * [WidgetImageSimpleWithRefinement] handles the rendering of refinements
 */
open class WidgetImageSimpleWithRefinement(
        areaId: String,
        rect: WidgetStateRect,
        resource: WidgetStateResource,
        private val refinement: WidgetStateRefinement,
        surfaceColor: WidgetStateColor = WidgetStateColor.OPAQUE) : Widget {

    private val baseWidget by lazy { WidgetImageSimple(rect, resource, surfaceColor) }
    /**
     * Uses the image resource as a mask over a refinement gradient, so the gradient shows only
     * where the resource does.
     */
    private val refinedWidget by lazy { WidgetMask(rect, resource, WidgetRefinementGradient(areaId, rect, refinement, surfaceColor)) }
    /**
     * Holds the same baseWidget instance as the NONE case, so that image element is reused
     * whichever branch is chosen.
     */
    private val refinedAboveBaseWidget by lazy { WidgetContainer(baseWidget, refinedWidget) }
    private var child: Widget? = null

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        refinement.build(buildContext)

        child = when (refinement.refinementType) {
            RefinementType.NONE -> baseWidget
            RefinementType.DIGITAL_EMBOSSING -> refinedAboveBaseWidget
            else -> refinedWidget
        }

        // Returns the selected child's own result, and false only if child is null.
        return child?.build(buildContext, container) ?: false
    }
}
