// Stands in for the arithmetic of the maker's native matrix library (libvut_jni, not at hand), on the JVM.
@file:JvmName("VutJvm")

package de.brilaro.android_native.vut_jni

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// The matrix and vector arithmetic the mat and vec classes call, on the JVM. Matrices are row-major
// (entry (row, col) at row * n + col), vectors are columns, and a 3x3 matrix maps 2d points with the
// translation in its last column, as android.graphics.Matrix does. Operands are any of DoubleArray,
// FloatArray, LongArray and IntArray; the result array's type decides the conversion.

private fun Any.size(): Int = when (this) {
    is DoubleArray -> size
    is FloatArray -> size
    is LongArray -> size
    is IntArray -> size
    else -> throw IllegalArgumentException("not a number array: $this")
}

private fun Any.d(i: Int): Double = when (this) {
    is DoubleArray -> this[i]
    is FloatArray -> this[i].toDouble()
    is LongArray -> this[i].toDouble()
    is IntArray -> this[i].toDouble()
    else -> throw IllegalArgumentException("not a number array: $this")
}

private fun Any.l(i: Int): Long = when (this) {
    is LongArray -> this[i]
    is IntArray -> this[i].toLong()
    else -> d(i).toLong()
}

private fun Any.integral() = this is LongArray || this is IntArray

private fun Any.put(i: Int, v: Double) {
    when (this) {
        is DoubleArray -> this[i] = v
        is FloatArray -> this[i] = v.toFloat()
        is LongArray -> this[i] = v.toLong()
        is IntArray -> this[i] = v.toInt()
    }
}

private fun Any.putL(i: Int, v: Long) {
    when (this) {
        is LongArray -> this[i] = v
        is IntArray -> this[i] = v.toInt()
        else -> put(i, v.toDouble())
    }
}

private fun dim(m: Any): Int {
    val n = sqrt(m.size().toDouble()).toInt()
    require(n * n == m.size()) { "not a square matrix: ${m.size()} entries" }
    return n
}

// integer operands into an integer result are computed exactly in Long
private inline fun elementwise(r: Any, a: Any, b: Any, opD: (Double, Double) -> Double, opL: (Long, Long) -> Long) {
    val exact = r.integral() && a.integral() && b.integral()
    for (i in 0 until r.size()) {
        if (exact) r.putL(i, opL(a.l(i), b.l(i))) else r.put(i, opD(a.d(i), b.d(i)))
    }
}

internal fun vutPlus(r: Any, a: Any, b: Any) = elementwise(r, a, b, { x, y -> x + y }, { x, y -> x + y })

internal fun vutMinus(r: Any, a: Any, b: Any) = elementwise(r, a, b, { x, y -> x - y }, { x, y -> x - y })

/**
 * Matrix product r = a * b; r may be a itself (the *Assign forms).
 */
internal fun vutTimes(r: Any, a: Any, b: Any) {
    val n = dim(a)
    val exact = r.integral() && a.integral() && b.integral()
    val d = DoubleArray(n * n)
    val l = LongArray(n * n)
    for (i in 0 until n) for (j in 0 until n) for (k in 0 until n) {
        if (exact) l[i * n + j] += a.l(i * n + k) * b.l(k * n + j)
        else d[i * n + j] += a.d(i * n + k) * b.d(k * n + j)
    }
    for (i in 0 until n * n) if (exact) r.putL(i, l[i]) else r.put(i, d[i])
}

/**
 * r = m * v. A vector one shorter than the matrix is a point in homogeneous form (last coordinate
 * 1); the result is divided by the resulting last coordinate unless that is 0 or 1.
 */
internal fun vutTransform(r: Any, m: Any, v: Any) {
    val n = dim(m)
    val k = v.size()
    val exact = r.integral() && m.integral() && v.integral()
    val out = DoubleArray(n)
    val outL = LongArray(n)
    for (i in 0 until n) for (j in 0 until n) {
        if (j < k) {
            if (exact) outL[i] += m.l(i * n + j) * v.l(j) else out[i] += m.d(i * n + j) * v.d(j)
        } else {
            if (exact) outL[i] += m.l(i * n + j) else out[i] += m.d(i * n + j)
        }
    }
    if (k < n) {
        val w = if (exact) outL[n - 1].toDouble() else out[n - 1]
        if (w != 0.0 && w != 1.0) {
            for (i in 0 until k) r.put(i, (if (exact) outL[i].toDouble() else out[i]) / w)
            return
        }
    }
    for (i in 0 until k) if (exact) r.putL(i, outL[i]) else r.put(i, out[i])
}

// Gauss-Jordan with partial pivoting; null when the matrix is singular
private fun invert(a: Any): DoubleArray? {
    val n = dim(a)
    val m = DoubleArray(n * n) { a.d(it) }
    val inv = DoubleArray(n * n)
    for (i in 0 until n) inv[i * n + i] = 1.0
    for (c in 0 until n) {
        var p = c
        for (rr in c + 1 until n) if (abs(m[rr * n + c]) > abs(m[p * n + c])) p = rr
        val pv = m[p * n + c]
        if (pv == 0.0 || pv.isNaN()) return null
        if (p != c) for (j in 0 until n) {
            var t = m[p * n + j]; m[p * n + j] = m[c * n + j]; m[c * n + j] = t
            t = inv[p * n + j]; inv[p * n + j] = inv[c * n + j]; inv[c * n + j] = t
        }
        for (j in 0 until n) { m[c * n + j] /= pv; inv[c * n + j] /= pv }
        for (rr in 0 until n) {
            if (rr == c) continue
            val f = m[rr * n + c]
            if (f == 0.0) continue
            for (j in 0 until n) { m[rr * n + j] -= f * m[c * n + j]; inv[rr * n + j] -= f * inv[c * n + j] }
        }
    }
    return inv
}

internal fun vutInvert(a: DoubleArray): DoubleArray? = invert(a)

internal fun vutInvert(a: FloatArray): FloatArray? = invert(a)?.let { inv -> FloatArray(inv.size) { inv[it].toFloat() } }

// m = m * op: the operation applies to points before m does, as on a Canvas
private fun concat(m: Any, op: DoubleArray) = vutTimes(m, m, op)

private fun translation(tx: Double, ty: Double) = doubleArrayOf(1.0, 0.0, tx, 0.0, 1.0, ty, 0.0, 0.0, 1.0)

private fun aroundPivot(m: Any, op: DoubleArray, px: Double, py: Double) {
    concat(m, translation(px, py))
    concat(m, op)
    concat(m, translation(-px, -py))
}

private fun rotation(rad: Double): DoubleArray {
    val c = cos(rad)
    val s = sin(rad)
    return doubleArrayOf(c, -s, 0.0, s, c, 0.0, 0.0, 0.0, 1.0)
}

internal fun vutRotate(arr: DoubleArray, rad: Double, px: Double, py: Double) = aroundPivot(arr, rotation(rad), px, py)

internal fun vutRotate(arr: FloatArray, rad: Float, px: Float, py: Float) =
    aroundPivot(arr, rotation(rad.toDouble()), px.toDouble(), py.toDouble())

private fun scaling(x: Double, y: Double) = doubleArrayOf(x, 0.0, 0.0, 0.0, y, 0.0, 0.0, 0.0, 1.0)

internal fun vutScale(arr: DoubleArray, x: Double, y: Double, px: Double, py: Double) = aroundPivot(arr, scaling(x, y), px, py)

internal fun vutScale(arr: FloatArray, x: Float, y: Float, px: Float, py: Float) =
    aroundPivot(arr, scaling(x.toDouble(), y.toDouble()), px.toDouble(), py.toDouble())

internal fun vutTranslate(arr: DoubleArray, px: Double, py: Double) = concat(arr, translation(px, py))

internal fun vutTranslate(arr: FloatArray, px: Float, py: Float) = concat(arr, translation(px.toDouble(), py.toDouble()))

/**
 * Overwrites m with the matrix that maps the source rect onto the target rect (both x, y, width,
 * height) by the FitMode ordinal; the gravities (FitGravity ordinals) place a MEET or SLICE result
 * inside the target.
 */
internal fun vutMapRect(m: Any, target: Any, source: Any, fitMode: Int, gravX: Int, gravY: Int) {
    var sx = target.d(2) / source.d(2)
    var sy = target.d(3) / source.d(3)
    when (FitMode.values()[fitMode]) {
        FitMode.FILL -> {}
        FitMode.MEET -> { sx = min(sx, sy); sy = sx }
        FitMode.SLICE -> { sx = max(sx, sy); sy = sx }
    }
    val gx = FitGravity.values()[gravX].factor
    val gy = FitGravity.values()[gravY].factor
    val tx = target.d(0) + (target.d(2) - source.d(2) * sx) * gx - source.d(0) * sx
    val ty = target.d(1) + (target.d(3) - source.d(3) * sy) * gy - source.d(1) * sy
    val res = doubleArrayOf(sx, 0.0, tx, 0.0, sy, ty, 0.0, 0.0, 1.0)
    for (i in 0 until 9) m.put(i, res[i])
}
