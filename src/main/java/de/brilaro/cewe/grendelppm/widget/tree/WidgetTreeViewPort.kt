package de.brilaro.cewe.grendelppm.widget.tree

import android.graphics.Matrix
import android.graphics.RectF
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree
import de.brilaro.cewe.grendelppm.util.doubleValues
import de.brilaro.cewe.grendelppm.widget.WidgetWithBounds
import kotlin.math.min

/**
 * Shows the widget's bounds, or the [zoomTarget] when set, fitted and centred into the tree's frame
 * less the padding.
 */
class WidgetTreeViewPort(val widget: WidgetWithBounds) {
    @Volatile
    var zoomTarget: RectF? = null

    /**
     * Maps the widget's coordinates to the frame's pixels, as of the last build.
     */
    @Volatile
    var scaledRootMatrix: Matrix? = null
        private set

    private val padding = IntArray(4)
    private var grendelMatrix: de.brilaro.grendel.xml.Matrix? = null

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding[0] = left
        padding[1] = top
        padding[2] = right
        padding[3] = bottom
    }

    /**
     * Builds the widget into the tree's root element.
     * @return true when the widget wants another build
     */
    fun build(tree: BuildContextWidgetTree): Boolean {
        val target = zoomTarget ?: widget.bounds
        val w = (tree.width - padding[0] - padding[2]).toFloat()
        val h = (tree.height - padding[1] - padding[3]).toFloat()
        val scale = if (target.isEmpty) 1f else min(w / target.width(), h / target.height())
        val m = Matrix().apply {
            setTranslate(-target.left, -target.top)
            postScale(scale, scale)
            postTranslate(
                padding[0] + (w - target.width() * scale) / 2f,
                padding[1] + (h - target.height() * scale) / 2f
            )
        }
        scaledRootMatrix = m

        val root = tree.rootElement
        val gm = grendelMatrix ?: de.brilaro.grendel.xml.Matrix(tree.grendelContext).also { grendelMatrix = it }
        root.clear()
        gm.clear()
        gm.setTransform(m.doubleValues())
        root.add(gm)
        return widget.build(tree, gm)
    }
}
