@file:JvmName("TouchPointKt")

package de.brilaro.cewe.grendelppm.touch

import de.brilaro.android_native.vut_jni.mat3d

/**
 * Transforms the [touchPoint] with this matrix.
 * @return the transformed TouchPoint
 */
operator fun mat3d.times(touchPoint: TouchPoint) : TouchPoint {
    // Coordinates are converted to Double through toVec2d, whatever Number type came in.
    return TouchPoint(
        this.times(
            touchPoint.toVec2d()
        )
    )
}
