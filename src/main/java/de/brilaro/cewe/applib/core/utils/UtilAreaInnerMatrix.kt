package de.brilaro.cewe.applib.core.utils

import android.graphics.Matrix

import com.brilaro.wdg.Dimension

import de.brilaro.cewe.wdyppm.v1.AreaImage

/**
 * The getter returns a fresh copy, so changes must be assigned back.
 */
var AreaImage.imageMatrix: Matrix
    get() {
        // Nine values as a row-major 3×3, as Matrix.getValues/setValues use.
        val values = FloatArray(9)
        this.getImageMatrix(values)
        return Matrix().apply { setValues(values) }
    }
    set(value) {
        val values = FloatArray(9)
        value.getValues(values)
        this.setImageMatrix(values)
    }

/**
 * Adjusts the given inner matrix so that the area lies inside the image bounds and stores it as the image matrix.
 */
fun AreaImage.fitMatrix(innerMatrix: FloatArray, imgSize: Dimension) {
    // The given values replace the stored matrix rather than being combined with it.
    val imgM = matrixOf(innerMatrix)
    imgM.fitMatrix(area.width, area.height, imgSize.width.toFloat(), imgSize.height.toFloat())
    imageMatrix = imgM
}

fun AreaImage.fitMatrix(imgSize: Dimension) {
    val imgM = this.imageMatrix
    imgM.fitMatrix(area.width, area.height, imgSize.width.toFloat(), imgSize.height.toFloat())
    imageMatrix = imgM
}
