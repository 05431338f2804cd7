package de.brilaro.grendel.xml

import de.brilaro.android_native.vut_jni.vec2d
import de.brilaro.grendel.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ContainerTransformTest {

    @Test
    fun relativeTransformStacksTheMatricesOnThePath() {
        val c = Context()
        val root = Matrix(c)
        val moved = Matrix(c).apply { translate(10.0, 20.0) }
        val scaled = Matrix(c).apply { scale(2.0, 2.0, 0.0, 0.0) }
        val image = Image(c)
        root.add(moved)
        moved.add(scaled)
        scaled.add(image)
        // the image sits inside both matrices
        assertArrayEquals(doubleArrayOf(12.0, 22.0), (root.relativeTransformOf(image) * vec2d(1.0, 1.0)).values, 1e-9)
        // a Matrix element adds its own transform
        assertArrayEquals(doubleArrayOf(10.0, 20.0), (root.relativeTransformOf(moved) * vec2d(0.0, 0.0)).values, 1e-9)
        // moving the image elsewhere takes it out of its old parent
        moved.add(image)
        assertEquals(0, scaled.elements().size)
        assertArrayEquals(doubleArrayOf(11.0, 21.0), (root.relativeTransformOf(image) * vec2d(1.0, 1.0)).values, 1e-9)
    }
}
