package de.brilaro.cewe.applib.core.utils

import android.graphics.Matrix
import android.graphics.RectF

import de.brilaro.cewe.applib.core.utils.graphics.UtilRect
import de.brilaro.core.math.UtilMath

import kotlin.math.atan2

val Matrix.rotationRadian: Float
    get() {
        // Maps the origin and (100,0) and takes the angle between them, so translation cancels
        // out. For example, a 90° rotation maps (100,0) to (0,100), and atan2(100, 0) = π/2.
        val pt = floatArrayOf(100f, 0f, 0f, 0f)
        mapPoints(pt)
        return atan2(pt[1] - pt[3], pt[0] - pt[2])
    }

val Matrix.rotationDegree: Float
    get() {
        return Math.toDegrees(rotationRadian.toDouble()).toFloat()
    }

fun Matrix.inverse(): Matrix {
    val inverseMatrix = Matrix()
    // Android leaves the target untouched when inversion fails, so a non-invertible matrix yields
    // the identity.
    invert(inverseMatrix)
    return inverseMatrix
}

fun Matrix.setInverseOf(matrix: Matrix) {
    // Reversed receiver: this matrix becomes the inverse of the argument.
    matrix.invert(this)
}

fun Matrix.mappedVector(dx: Float, dy: Float): FloatArray {
    val pt = floatArrayOf(dx, dy)
    mapVectors(pt)
    return pt
}

fun Matrix.mappedPoint(x: Float, y: Float): FloatArray {
    val pt = floatArrayOf(x, y)
    mapPoints(pt)
    return pt
}

fun Matrix.mappedPoints(points: FloatArray): FloatArray {
    val mapped = FloatArray(points.size)
    mapPoints(mapped, points)
    return mapped
}

fun matrixOf(values: FloatArray): Matrix {
    val m = Matrix()
    m.setValues(values)
    return m
}

/**
 * Adjusts this image matrix so that the area, mapped into image space, lies inside the image bounds.
 * The matrix is only changed if the area did not already fit.
 */
fun Matrix.fitMatrix(areaWidth: Float, areaHeight: Float, imageWidth: Float, imageHeight: Float) {
    // The inverse maps area space into image space, so fitting happens there and the result is
    // inverted back.
    val inv = inverse()

    if (!inv.fitAreaInsideImageMatrix(areaWidth, areaHeight, imageWidth, imageHeight)) {
        return
    }
    setInverseOf(inv)
}


/**
 * Returns true if the projection of the area did not fit inside the image and this matrix has been adjusted.
 */
private fun Matrix.fitAreaInsideImageMatrix(areaWidth: Float, areaHeight: Float, imageWidthPx: Float, imageHeightPx: Float): Boolean {
    val src = RectF(0f, 0f, imageWidthPx, imageHeightPx)

    // All four corners are mapped so that rotation is covered by the bounding box.
    val sourcePoints: FloatArray = floatArrayOf(0f, 0f, areaWidth, 0f, areaWidth, areaHeight, 0f, areaHeight)
    val fr = UtilRect.boundingBoxOf(mappedPoints(sourcePoints))
    val w = fr.width()
    val h = fr.height()

    if (src.contains(fr)) {
        return false
    }

    if (w > imageWidthPx || h > imageHeightPx) {
        // the area is larger than the image in at least one axis, so scale it down first
        val centerX = fr.centerX()
        val centerY = fr.centerY()

        val fit = UtilMath.fitInside(w, h, imageWidthPx, imageHeightPx)
        // increase/shrink about its own origin (center)
        postScale(fit, fit, centerX, centerY)
        // Bounds are recomputed because the translation below must use the scaled box.
        fr.set(UtilRect.boundingBoxOf(mappedPoints(sourcePoints)))
    }

    // Shift right by the left gap, else left by the right overshoot. With an image spanning
    // 0..100, a box of -10..50 gives +10 and a box of 20..120 gives -20.
    val translationX: Float = (src.left - fr.left).takeIf { it >= 0 } ?: (src.right - fr.right).takeIf { it <= 0 } ?: 0f
    val translationY: Float = (src.top - fr.top).takeIf { it >= 0 } ?: (src.bottom - fr.bottom).takeIf { it <= 0 } ?: 0f
    postTranslate(translationX, translationY)

    return true
}
