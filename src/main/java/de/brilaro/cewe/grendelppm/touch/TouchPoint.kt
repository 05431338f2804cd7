package de.brilaro.cewe.grendelppm.touch

import de.brilaro.android_native.vut_jni.vec2d

/**
 * A TouchPoint represents the coordinates of a registered Touch as numbers
 */
data class TouchPoint(val x: Number, val y: Number) {
    //toVec2d and the vec2d constructor are used in the extension mat3d.times(touchPoint: TouchPoint)
    fun toVec2d() = vec2d(x.toDouble(), y.toDouble())
    /**
     * Lets a transformed vec2d be wrapped straight back into a TouchPoint.
     */
    constructor(v: vec2d) : this(v.x, v.y)
}
