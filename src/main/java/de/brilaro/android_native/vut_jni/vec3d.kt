package de.brilaro.android_native.vut_jni

/**
 * A column vector of 3 doubles in one flat array, the operand and result of the mat classes' products.
 */
class vec3d {
    var values: DoubleArray

    // the zero vector
    constructor() : this(0.0)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Double) {
        this.values = if (values.size == 1) DoubleArray(3) { values[0] } else values
    }
}
