/*
 * Helpers that convert between Android's float Matrix values and double arrays, find the uniform
 * scale that fits one size inside another, and hit-test a touch point against a widget rectangle.
 */
package de.brilaro.cewe.grendelppm.util

import android.graphics.Matrix
import de.brilaro.cewe.grendelppm.touch.TouchPoint
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import kotlin.math.min
import kotlin.math.roundToInt

fun FloatArray.toDoubleArray(): DoubleArray {
    return DoubleArray(size) { this[it].toDouble() }
}

fun DoubleArray.toFloatArray(): FloatArray {
    return FloatArray(size) { this[it].toFloat() }
}

fun Matrix.doubleValues(): DoubleArray {
    val arr = FloatArray(9)
    getValues(arr)
    return arr.toDoubleArray()
}

fun DoubleArray.toAndroidMatrix(): Matrix {
    return Matrix().also { mtx -> mtx.setValues(this@toAndroidMatrix.toFloatArray()) }
}

fun Matrix.inverted(): Matrix {
    return Matrix().also { mtx -> invert(mtx) }
}

fun scaleOfFitInside(
    srcWidth: Number,
    srcHeight: Number,
    targetWidth: Number,
    targetHeight: Number
): Double {
    // The smaller ratio keeps both sides within the target; e.g. 400x200 into 100x100 gives 0.25
    // and 0.5, so 0.25.
    val scale1 = targetWidth.toDouble() / srcWidth.toDouble()
    val scale2 = targetHeight.toDouble() / srcHeight.toDouble()
    return min(scale1, scale2)
}

fun bitmapSizeOfFitInside(
    srcWidth: Number,
    srcHeight: Number,
    targetWidth: Number,
    targetHeight: Number
): BitmapSize {
    val scale = scaleOfFitInside(srcWidth, srcHeight, targetWidth, targetHeight)
    // With scale 0.25, 400x200 becomes 100x50; the floor of 1 keeps very thin sources from
    // rounding to a zero-pixel side.
    return BitmapSize(
        bmpWidth = (scale * srcWidth.toDouble()).roundToInt().coerceAtLeast(1),
        bmpHeight = (scale * srcHeight.toDouble()).roundToInt().coerceAtLeast(1)
    )
}

fun WidgetStateRect.contains(point: TouchPoint): Boolean {
    val l = x.toDouble()
    val r = l + width.toDouble()
    val t = y.toDouble()
    val b = t + height.toDouble()
    // Both ranges are inclusive, so a point exactly on the right or bottom edge counts as inside.
    return point.x.toDouble() in l..r && point.y.toDouble() in t..b
}
