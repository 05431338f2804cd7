package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.grendel.xml.Matrix

/**
 * Returns a [WidgetStateMatrix] representing the inverse of the [Area] to which [leadArea]
 * would be aligned, where the [leadArea] is just a guideline for positioning the AreaDrawing on the "canvas" (see below)
 *
 * The matrix leaves the "canvas" which now means the container which contains the leadArea and AreaDrawing instance contained.
 * Hence, this matrix will exceed the leadArea dimensions.
 */
class WidgetStateMatrixAreaDrawingInLeadArea(
    private val leadArea: Area,
    private val areaDrawing: AreaDrawing,
) : WidgetStateMatrix {
    /**
     * This is created on the first build and reset on later ones, so reading matrix before any
     * build throws.
     */
    private lateinit var grendelMatrix: Matrix
    private val drawingWidgetStateMatrix = WidgetStateMatrixAreaDrawing(areaDrawing)

    var leadAreaHeight: Float = 0f
        private set
    var leadAreaWidth: Float = 0f
        private set

    override fun build(buildContext: BuildContext) {
        if (this::grendelMatrix.isInitialized) {
            grendelMatrix.reset() // reuse same instance
        } else {
            grendelMatrix = Matrix(buildContext.grendelContext)
        }

        var ow: Double = 0.0
        var oh: Double = 0.0
        var angle = 0.0
        // Locks are always taken in this order: lead area, then drawing area, then drawing. If
        // areaDrawing.area is null, the lead area lock is entered again.
        synchronized(leadArea) {
            synchronized(areaDrawing.area ?: leadArea) {
                synchronized(areaDrawing) {
                    areaDrawing.drawing
                    // These values are read under the locks, so the transform below works from one
                    // consistent snapshot.
                    ow = areaDrawing.area.left - leadArea.left.toDouble()
                    oh = areaDrawing.area.top - leadArea.top.toDouble()
                    leadAreaWidth = leadArea.width
                    leadAreaHeight = leadArea.height
                    // Rotation is in degrees, so for example 90 becomes π/2.
                    angle = leadArea.rotation / 180.0 * Math.PI

                    drawingWidgetStateMatrix.build(buildContext)
                }
            }
        }


        // The translate, rotate and multiply order matters. The rotation pivot is given in the
        // translated system, so it lands on the lead area centre. For example, with ow 10 and
        // width 100 the pivot x is 40, which is 50 relative to the lead area.
        grendelMatrix.translate(ow, oh) //(1)

        // undo global canvas rotation by rotating by -alpha for the drawing
        // the drawing will be located by (1) within the leadArea by offset (ow,oh).
        // therefore with this offset it will also be rotated by -alpha. Hence, because of the
        // fact that grendel transforms coordinate systems and not geometric object themselves
        // will have visually a reversing effect on the rotation.
        // Thank god i don't have to draw hand animated vector motion.
        grendelMatrix.rotate(
            -angle,
            -ow + leadAreaWidth / 2.0, -oh + leadAreaHeight / 2.0
        ) //(2)

        // the drawing is build around (0,0), so without any offset (ow,oh), hence having to
        // transform the inverse of a neutral drawing matrix  by the rotation (2) around the
        // center of the leadArea.
        grendelMatrix.multiply(drawingWidgetStateMatrix.matrix)
    }

    override val matrix: DoubleArray
        get() {
            return grendelMatrix.transform
        }
}
