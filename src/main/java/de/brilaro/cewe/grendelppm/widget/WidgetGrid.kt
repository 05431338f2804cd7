/*
 * Draws a grid of stroked stripe rectangles over an area. The build first walks the build contexts
 * up to the nearest project scope and reads the theme's grid style id for the area's document. It
 * stops early when that id is 0 or the surface color is fully transparent. A reused Matrix is
 * placed and sized to rect, and the Style holding cell counts, line width and color is cached
 * until the style id changes. makeRects then clears the matrix and refills it with stripes, so
 * rect and style must be ready before it runs.
 */
package de.brilaro.cewe.grendelppm.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet

import de.brilaro.cewe.grendelppm.R
import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.scope.BuildScope
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.SurfaceColor
import de.brilaro.cewe.grendelppm.util.setStrokeColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectArea
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix
import de.brilaro.grendel.xml.Rectangle

open class WidgetGrid(
    private val area: Area,
    private val rect: WidgetStateRect = WidgetStateRectArea(area),
    private val surfaceColor: WidgetStateColor = WidgetStateColor.OPAQUE
) : Widget {

    private lateinit var style: Style
    private lateinit var rectContainer: Matrix
    private var currentRectsX = 0
    private var currentRectsY = 0

    /**
     * 25.4 / 72 mm per point. mm10PerPt scales this by 10, so a value in points times mm10PerPt is
     * in tenths of a millimetre, e.g. 1 pt gives about 3.528.
     */
    private val mmPerPt = 1 * 1 / 72f * 25.4f // = 0,3528mm = 1pt
    private val mm10PerPt = 10f * mmPerPt

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        // find the closest project scope, starting at the given context
        val bcp: BuildScope? = when (buildContext) {
            is BuildScopeProject -> buildContext
            else -> {
                // Walks the parent chain until a BuildScopeProject is found. scope stays null if
                // the chain ends without one.
                var res: BuildContext? = buildContext
                var scope: BuildScope? = null
                loop@ while (res != null) {
                    if (res is BuildScopeProject) {
                        scope = res
                        break@loop
                    }
                    res = res.parent
                }
                scope
            }
        }
        // requireNotNull throws IllegalArgumentException when no project scope lies above the
        // context, so this widget cannot build outside a project.
        val bsp = requireNotNull(bcp) as BuildScopeProject

        val theme = bsp.getTheme(area.parentDocument)
        val styleId = theme.gridStyle

        if (styleId == 0) { // grid disabled
            return false
        }

        surfaceColor.build(buildContext)
        if (surfaceColor.color and -0x1000000 == 0x00000000) { // surfaceColor is transparent (alpha = 0)
            return false
        }

        // Created once and reused. makeRects clears its children on each build, so stripes never
        // pile up across builds.
        if (!::rectContainer.isInitialized) {
            rectContainer = Matrix(buildContext.grendelContext)
        }

        // Evaluated before the matrix geometry and makeRects, which both read rect's values.
        rect.build(buildContext)
        rectContainer.x = rect.x.toDouble()
        rectContainer.y = rect.y.toDouble()

        rectContainer.width = rect.width.toDouble()
        rectContainer.height = rect.height.toDouble()


        // The style is reloaded only on the first drawing build, or when the theme's id differs
        // from the cached style.styleRes.
        if (!::style.isInitialized || styleId != style.styleRes) {
            val themeContext = bsp.getThemeContext(area.parentDocument)
            style = Style(themeContext, null, styleId)
        }

        makeRects(buildContext)
        container.add(rectContainer)
        return false
    }

    /**
     * @param r xml rect object to load styles and apply geometry to
     */
    private fun setRect(r: Rectangle, x: Double, y: Double, width: Double, height: Double) {
        // apply style
        r.strokeWidth = mm10PerPt * style.lineWidthPt
        // apply geometry
        r.x = x - r.strokeWidth / 2
        r.y = y - r.strokeWidth / 2

        // Together with the shifted origin, this grows the box by half the stroke width on each
        // side, e.g. x=100, width=100, strokeWidth=2 gives x=99, width=102.
        r.width = width + r.strokeWidth
        r.height = height + r.strokeWidth

        // Only the outline is drawn: the fill has alpha 0, and the stroke is the style's line
        // color multiplied by the surface color.
        r.setFillColor(0f, 0f, 0f, 0f)
        setStrokeColor(r, SurfaceColor.multiplyColors(style.lineColor, surfaceColor.color))
    }

    private fun makeRects(buildContext: BuildContext) {
        val w = rect.width.toDouble()
        val h = rect.height.toDouble()
        // Double division: with numRectsX 0, elementWidth is Infinity (NaN if w is also 0), so the
        // loop test fails and no stripes of that direction are made.
        val elementWidth = w / style.numRectsX
        val elementHeight = h / style.numRectsY
        rectContainer.clear()
        // stripes reach beyond the container by lineWidth on both ends
        val lineWidth = mm10PerPt * style.lineWidthPt * 10.0
        // Stripes start one cell in and step two cells, each one cell wide, so their left and
        // right edges fall on cell borders. For example, w=400 and numRectsX=4 give stripes at
        // x=100 and x=300 with edges at 100, 200, 300 and 400; x=500 ends the loop.
        var x = elementWidth
        while (x < w) {
            val r = Rectangle(buildContext.grendelContext)
            setRect(r, x, -lineWidth, elementWidth, h + 2 * lineWidth)
            rectContainer.add(r)
            x += 2 * elementWidth
        }
        // Same scheme for horizontal stripes, each spanning the full width plus lineWidth past
        // both sides.
        var y = elementHeight
        while (y < h) {
            val r = Rectangle(buildContext.grendelContext)
            setRect(r, -lineWidth, y, w + 2 * lineWidth, elementHeight)
            rectContainer.add(r)
            y += 2 * elementHeight
        }

        currentRectsX = style.numRectsX
        currentRectsY = style.numRectsY
    }

    class Style {
        val styleRes: Int
        val lineColor: Int
        val lineWidthPt: Double
        val numRectsX: Int
        val numRectsY: Int

        /**
         * Values resolve through obtainStyledAttributes with widgetGridStyle as the default
         * attribute and styleRes as the default style. Both cell counts default to 0.
         */
        constructor(context: Context, attr: AttributeSet? = null, styleRes: Int = R.style.widgetGridMoveStyle) {
            this.styleRes = styleRes
            val ta: TypedArray = context.obtainStyledAttributes(attr, R.styleable.widgetGrid, R.attr.widgetGridStyle, styleRes)
            try {
                numRectsX = ta.getInt(R.styleable.widgetGrid_numCellsX, 0)
                numRectsY = ta.getInt(R.styleable.widgetGrid_numCellsY, 0)

                // line width in pixels
                val lineWidth = ta.getDimensionPixelSize(
                    R.styleable.widgetGrid_lineWidth,
                    0
                )
                // convert to pt (1/72 inch)
                val lineDensity = when {
                    // Pixels to points: px * 72 / densityDpi, e.g. 3 px at 480 dpi gives 0.45 pt.
                    // A negative size gives 0.
                    lineWidth >= 0 -> lineWidth * 72.0 / context.resources.displayMetrics.densityDpi
                    else -> 0.0
                }
                lineWidthPt = lineDensity

                lineColor = ta.getColor(R.styleable.widgetGrid_gridColor, Color.WHITE) //set some standard color
            } finally {
                // Recycled in finally, so the TypedArray is released even when reading an
                // attribute throws.
                ta.recycle()
            }
        }
    }
}
