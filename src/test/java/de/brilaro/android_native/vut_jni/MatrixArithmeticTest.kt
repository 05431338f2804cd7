/*
 * Checks the matrix and vector arithmetic of mat2d and mat3d. It covers multiplication with and
 * without writing back, inversion, transforming points (including the divide by w), and mapping
 * one rectangle onto another in the meet, slice and fill modes.
 */
package de.brilaro.android_native.vut_jni

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MatrixArithmeticTest {

    @Test
    fun multiplyIsRowByColumnAndAssignWritesInPlace() {
        val a = mat2d(1.0, 2.0, 3.0, 4.0)
        val b = mat2d(5.0, 6.0, 7.0, 8.0)
        // Values are in row-major order: the first row 1,2 times the columns of b gives 1·5+2·7=19
        // and 1·6+2·8=22, and the second row gives 43 and 50.
        assertArrayEquals(doubleArrayOf(19.0, 22.0, 43.0, 50.0), (a * b).values, 0.0)
        // multiply writes the product back into a instead of returning a new matrix.
        a.multiply(b)
        assertArrayEquals(doubleArrayOf(19.0, 22.0, 43.0, 50.0), a.values, 0.0)
    }

    @Test
    fun invertGivesTheInverseOrNullWhenSingular() {
        val m = mat3d().translate(vec2d(10.0, 20.0)).rotate(90.0).scale(vec2d(2.0, 2.0))
        val product = m * m.invert()!!
        assertArrayEquals(mat3d().values, product.values, 1e-12)
        // The determinant is 1·4−2·2=0, so there is no inverse.
        assertNull(mat2d(1.0, 2.0, 2.0, 4.0).invert())
    }

    @Test
    fun transformAppliesTheLastOperationFirst() {
        // scale by 2, rotate 90 degrees about (1, 0), then move by (10, 20)
        val m = mat3d().translate(vec2d(10.0, 20.0)).rotate(90.0, vec2d(1.0, 0.0)).scale(vec2d(2.0, 2.0))
        // (1,0) is scaled to (2,0), then turned 90° about (1,0) to (1,1), then moved to (11,21).
        val p = m * vec2d(1.0, 0.0)
        assertEquals(11.0, p.x, 1e-12)
        assertEquals(21.0, p.y, 1e-12)
        // a projective matrix divides by w
        val proj = mat3d(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 2.0)
        // (4,6,1) becomes (4,6,2), and dividing by w=2 gives x=2.
        assertEquals(2.0, (proj * vec2d(4.0, 6.0)).x, 0.0)
    }

    @Test
    fun mapRectMeetsSlicesAndFills() {
        val target = vec4d(0.0, 0.0, 100.0, 100.0)
        val source = vec4d(0.0, 0.0, 400.0, 200.0)
        // Meet uses the smaller scale, min(100/400, 100/200)=0.25, so the source becomes 100×50.
        // The extra 50 of height goes above it, because the vertical gravity is MAX.
        val meet = mat3d().mapRect(target, source, FitMode.MEET, FitGravity.MID, FitGravity.MAX)
        assertArrayEquals(doubleArrayOf(0.0, 100.0), (meet * vec2d(0.0, 200.0)).values, 1e-12)
        assertArrayEquals(doubleArrayOf(100.0, 100.0), (meet * vec2d(400.0, 200.0)).values, 1e-12)
        val slice = mat3d().mapRect(target, source, FitMode.SLICE)
        // Slice uses the larger scale, 0.5, so the source becomes 200×100; the extra 100 of width
        // is split evenly, which puts the left edge at −50.
        assertArrayEquals(doubleArrayOf(-50.0, 0.0), (slice * vec2d(0.0, 0.0)).values, 1e-12)
        val fill = mat3d().mapRect(target, source, FitMode.FILL)
        // Fill scales each axis on its own, by 0.25 and 0.5, so the far corner lands exactly on
        // (100,100).
        assertArrayEquals(doubleArrayOf(100.0, 100.0), (fill * vec2d(400.0, 200.0)).values, 1e-12)
    }
}
