package de.brilaro.cewe.applib.core.utils

import android.graphics.Matrix
import de.brilaro.cewe.wdyppm.v1.AreaImage

/**
 * The image matrix of the area as an android Matrix (a copy; set it back to change the area).
 */
fun AreaImage.getImageMatrix(): Matrix {
    val values = FloatArray(9)
    getImageMatrix(values)
    return matrixOf(values)
}

fun AreaImage.setImageMatrix(m: Matrix) {
    val values = FloatArray(9)
    m.getValues(values)
    setImageMatrix(values)
}
