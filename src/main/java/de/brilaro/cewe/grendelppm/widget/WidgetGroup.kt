package de.brilaro.cewe.grendelppm.widget

import android.graphics.RectF
import de.brilaro.cewe.grendelppm.R
import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateMatrixAreaImage
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectArea
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceDrawing
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceEffect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceHtml
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceImage
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceSVG
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBorder
import de.brilaro.cewe.wdyppm.v1.AreaDecoration
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.AreaImageArtwork
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground
import de.brilaro.cewe.wdyppm.v1.AreaSVG
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.grendel.xml.Container

/**
 * The areas of a group in their z order: images, texts, drawings and SVGs each turned with their area, with
 * borders, overlays, the grid of a selected area and the touch of each area.
 */
class WidgetGroup @JvmOverloads constructor(
    val group: Group,
    override val bounds: RectF = group.filterPlanes { true }
        .fold(RectF()) { r, p -> r.apply { union(p.inset.left, p.inset.top, p.inset.right, p.inset.bottom) } },
) : WidgetWithBounds {

    private var areas: List<Area> = emptyList()
    private var children: List<Widget> = emptyList()

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        val current = group.sortedAreas.filter { it.isVisible }
        // widgets keep their scene elements, so they are made again only when the areas change
        if (current.size != areas.size || current.indices.any { current[it] !== areas[it] }) {
            children.forEach { it.destroy() }
            areas = current
            children = current.mapNotNull { createAreaWidget(it) }
        }
        return children.count { it.build(buildContext, container) } > 0
    }

    private fun createAreaWidget(area: Area): Widget? {
        val rect = WidgetStateRectArea(area)
        val content: Widget = when {
            // the product's artwork (a phone's picture), which no user places, is laid over its area
            area.hasAbstraction(AreaImageArtwork::class.java) ->
                WidgetImageSimple(rect, WidgetStateResourceImage { area.getAbstraction(AreaImageArtwork::class.java).image })
            area.hasAbstraction(AreaImage::class.java) -> {
                val image = area.getAbstraction(AreaImage::class.java)
                WidgetImageWithMatrix(rect, WidgetStateMatrixAreaImage(image), WidgetStateResourceEffect(image))
            }
            area.hasAbstraction(AreaHtml::class.java) ->
                WidgetImageSimple(rect, WidgetStateResourceHtml(area.getAbstraction(AreaHtml::class.java)))
            // a drawing laid out in its own area
            area.hasAbstraction(AreaDrawing::class.java) ->
                WidgetImageSimple(rect, WidgetStateResourceDrawing(area, area.getAbstraction(AreaDrawing::class.java)))
            area.hasAbstraction(AreaSVG::class.java) ->
                WidgetImageSimple(rect, WidgetStateResourceSVG(area.getAbstraction(AreaSVG::class.java)))
            // a page's background, laid out in its bleed plane
            area.hasAbstraction(AreaProductionBackground::class.java) ->
                return WidgetImageProductionBackground(area.getAbstraction(AreaProductionBackground::class.java))
            else -> return null
        }
        val border = area.getAbstractionOrNull(AreaBorder::class.java)?.let { WidgetBorder(it, WidgetStateColor.OPAQUE) }
        val overlay = area.getAbstractionOrNull(AreaDecoration::class.java)?.let { Overlay(area, it) }
        return WidgetAreaRotation(area, *listOfNotNull(content, border, overlay, SelectedGrid(area), WidgetTouch(area, rect)).toTypedArray())
    }

    /**
     * The decoration's overlay (a slip case) at its place relative to the area, while the project's render mode shows
     * overlays.
     */
    private class Overlay(private val area: Area, private val decoration: AreaDecoration) : Widget {
        private val rect = object : WidgetStateRectArea(area) {
            override fun build(buildContext: BuildContext) {
                super.build(buildContext)
                decoration.overlayRelativeRect?.let {
                    x = area.left + it.left * area.width
                    y = area.top + it.top * area.height
                    width = it.width * area.width
                    height = it.height * area.height
                }
            }
        }
        private val image = WidgetImageSimple(rect, WidgetStateResourceImage { decoration.overlay })

        override fun build(buildContext: BuildContext, container: Container): Boolean {
            val project = buildContext.getOrNull(BuildScopeProject::class.java)
            return if (project != null && project.mode.modes.contains(R.attr.modeOverlayVisible)) image.build(buildContext, container) else false
        }

        override fun destroy() {
            image.destroy()
        }
    }

    /**
     * The grid over the area while the project's render mode selects it.
     */
    private class SelectedGrid(private val area: Area) : WidgetGrid(area) {
        override fun build(buildContext: BuildContext, container: Container): Boolean {
            val project = buildContext.getOrNull(BuildScopeProject::class.java)
            return if (project != null && project.mode.selection.isSelected(area)) super.build(buildContext, container) else false
        }
    }

    override fun destroy() {
        children.forEach { it.destroy() }
    }
}
