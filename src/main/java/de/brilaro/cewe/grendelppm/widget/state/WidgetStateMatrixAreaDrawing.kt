package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.wdyppm.v1.AreaDrawing

/**
 * The WidgetStateMatrixAreaDrawing represents a([WidgetStateMatrix]) for a [AreaDrawing]
 * The given [WidgetStateMatrix] contains a [DoubleArray] in the GRENDEL matrix-representation:
 *
 *     M1, M4, 0,
 *     M2, M5, 0
 *     M3, M6, M9
 *
 *  where the original [FloatArray] defined by [AreaDrawing.getMatrix] is a
 *
 *         M1, M2 , M3
 *         M4, M5,  M6
 *         M7, M8   M9
 *
 *  => identity of AreaDrawing is
 *         1, 0, 0
 *         0, 1, 0
 *         0, 0, M9 (should be 1 on default)
 */
class WidgetStateMatrixAreaDrawing(
    areaDrawing: AreaDrawing
) : WidgetStateMatrixByFloatMatrixProvider({ target ->
    val source = FloatArray(9).also { areaDrawing.getDrawingMatrix(it) }
    /**
     * This transposes the affine part: the source row M1 M2 M3 goes to target slots 0, 3 and 6.
     * Slots 2 and 5 are forced to zero, dropping M7 and M8, while M9 is kept.
     */
    target[0] = source[0]
    target[1] = source[3]
    target[2] = 0f
    target[3] = source[1]
    target[4] = source[4]
    target[5] = 0f
    target[6] = source[2]
    target[7] = source[5]
    target[8] = source[8]
})
