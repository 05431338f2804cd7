/*
 * Places an image in a rect through a matrix element. On each build, the rect and matrix states
 * are refreshed first. The one matrix element is then reset and set up again, added to the
 * container, and the image is built into it. The image widget only sees a rect at the origin with
 * the outer rect's size, so where the image lands is decided by the matrix alone.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateMatrix
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix

/**
 * An image in its own size (pixels) placed in the rect by the inner [matrix] (from the image's pixels
 * to the rect's own coordinates); with [cropToRect] what leaves the rect is cut off.
 */
open class WidgetImageWithMatrix(
    private val rect: WidgetStateRect,
    private val matrix: WidgetStateMatrix,
    resource: WidgetStateResource,
    private val cropToRect: Boolean = true,
) : Widget {
    /**
     * The origin is 0, 0 because the matrix already carries the rect's position; only the size
     * follows the outer rect.
     */
    private val imageRect = object : WidgetStateRect {
        override val x: Number = 0.0
        override val y: Number = 0.0
        override val width: Number get() = rect.width
        override val height: Number get() = rect.height
    }
    private val image = WidgetImageSimple(imageRect, resource)
    private var grendelMatrix: Matrix? = null

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        rect.build(buildContext)
        matrix.build(buildContext)
        // The matrix element is made on the first build and reused afterwards; reset clears the
        // transform left by the previous build.
        val m = grendelMatrix ?: Matrix(buildContext.grendelContext).also { grendelMatrix = it }
        m.reset()
        // The element takes the rect's position and size only when cropping, which is the rect the
        // class ties to cutting off.
        if (cropToRect) {
            m.x = rect.x.toDouble()
            m.y = rect.y.toDouble()
            m.width = rect.width.toDouble()
            m.height = rect.height.toDouble()
        }
        // The result maps an image pixel through the inner matrix into the rect's own coordinates,
        // then shifts it by the rect's corner. For example, with x = 10 and a half scale, pixel
        // 100 lands at 60.
        m.translate(rect.x.toDouble(), rect.y.toDouble())
        m.multiply(matrix.matrix)
        container.add(m)
        val built = image.build(buildContext, m)
        // This is set after the build, which is what gives the image its element.
        image.grendelImage?.setPreserveSize(true)
        return built
    }
}
