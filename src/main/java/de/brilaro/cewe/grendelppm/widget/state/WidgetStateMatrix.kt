package de.brilaro.cewe.grendelppm.widget.state

/**
 * Provides a general 3x3 Matrix intuitively ordered with the [matrix] as a regular 1D array:
 *
 *      a1 a2 a3
 *      a4 a5 a6
 *      a7 a8 a9
 */
interface WidgetStateMatrix: WidgetState {
    val matrix: DoubleArray

    companion object {
        val identityMatrix = doubleArrayOf(
            1.0, 0.0, 0.0,
            0.0, 1.0, 0.0,
            0.0, 0.0, 1.0
        )
    }

    /**
     * Elements are compared exactly, so a value with rounding noise such as 1.0000001 does not
     * count as identity.
     */
    fun isIdentity(): Boolean {
        return matrix.contentEquals(identityMatrix)
    }
}
