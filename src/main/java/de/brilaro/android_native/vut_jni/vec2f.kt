package de.brilaro.android_native.vut_jni

/**
 * A column vector of 2 floats in one flat array, the operand and result of the mat classes' products.
 */
class vec2f {
    var values: FloatArray

    // the zero vector
    constructor() : this(0f)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Float) {
        this.values = if (values.size == 1) FloatArray(2) { values[0] } else values
    }

    var x: Float
        get() = values[0]
        set(value) { values[0] = value }

    var y: Float
        get() = values[1]
        set(value) { values[1] = value }
}
