package de.brilaro.cewe.grendelppm.widget

import android.graphics.RectF

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix

/**
 * A widget whose children are built into a matrix which is placed and sized to [bounds].
 * The content is translated so that its origin lies at the top left corner of the bounds.
 */
class WidgetCroppedToBounds(override val bounds: RectF, vararg children: Widget) : WidgetContainer(*children), WidgetWithBounds {
    private lateinit var grendelCropContentMatrix: Matrix
    override fun build(buildContext: BuildContext, container: Container): Boolean {
        if (!::grendelCropContentMatrix.isInitialized) {
            grendelCropContentMatrix = Matrix(buildContext.grendelContext)
        }
        // The matrix is kept across builds, so its content is cleared before children are added
        // again, and a repeated build does not stack copies.
        grendelCropContentMatrix.clear()
        grendelCropContentMatrix.reset()
        grendelCropContentMatrix.x = bounds.left.toDouble()
        grendelCropContentMatrix.y = bounds.top.toDouble()
        grendelCropContentMatrix.width = bounds.width().toDouble()
        grendelCropContentMatrix.height = bounds.height().toDouble()
        // Moves content drawn at the bounds' top left to the matrix origin. For example, bounds at
        // (100, 50) give translate(-100, -50).
        grendelCropContentMatrix.translate(-grendelCropContentMatrix.x, -grendelCropContentMatrix.y)
        container.add(grendelCropContentMatrix)
        // Children are built into the matrix, not the outer container.
        return super.build(buildContext, grendelCropContentMatrix)
    }
}
