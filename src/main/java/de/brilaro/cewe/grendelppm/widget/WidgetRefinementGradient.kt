/*
 * Draws a refinement gradient for an area through a WidgetImageSimple child, which shares one
 * WidgetStateRectGradient with the gradient resource. Each build first builds the refinement state
 * and draws nothing when its type is NONE. It then advances the gradient's animation frame
 * whenever the nearest BuildScopeAutoRebuild ancestor has a pending rebuild request.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeAutoRebuild
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectGradient
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRefinement
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceRefinementGradient
import de.brilaro.cewe.wdyppm.v1.RefinementType
import de.brilaro.grendel.xml.Container

class WidgetRefinementGradient(
    areaId: String,
    rect: WidgetStateRect,
    private val refinement: WidgetStateRefinement,
    surfaceColor: WidgetStateColor = WidgetStateColor.OPAQUE,
) : Widget {

    private val gradientRect = WidgetStateRectGradient(rect)
    private val child = WidgetImageSimple(
        gradientRect,
        WidgetStateResourceRefinementGradient(areaId, gradientRect, refinement),
        surfaceColor = surfaceColor,
    )

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        refinement.build(buildContext)

        if (refinement.refinementType == RefinementType.NONE) {
            return false
        }

        // first search parent with autoRebuild
        var refinementGradient: BuildContext? = buildContext
        // Walks up the parent chain. If no BuildScopeAutoRebuild ancestor exists, the walk ends at
        // null, which counts as no rebuild request.
        while (refinementGradient != null && refinementGradient !is BuildScopeAutoRebuild) {
            refinementGradient = refinementGradient.parent
        }

        // check if we need to redraw
        val animRebuild = (refinementGradient as? BuildScopeAutoRebuild)?.requestRebuild != null
        // progress animation
        if (animRebuild) {
            gradientRect.updateAnimationFrame()
        }

        // Returns true whenever a rebuild is requested, even if the child's build returns false.
        return child.build(buildContext, container) || animRebuild

    }


}
