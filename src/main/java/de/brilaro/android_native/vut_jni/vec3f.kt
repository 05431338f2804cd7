package de.brilaro.android_native.vut_jni

/**
 * A column vector of 3 floats in one flat array, the operand and result of the mat classes' products.
 */
class vec3f {
    var values: FloatArray

    // the zero vector
    constructor() : this(0f)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Float) {
        this.values = if (values.size == 1) FloatArray(3) { values[0] } else values
    }
}
