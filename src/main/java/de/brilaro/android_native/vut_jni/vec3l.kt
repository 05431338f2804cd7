package de.brilaro.android_native.vut_jni

/**
 * A column vector of 3 longs in one flat array, the operand and result of the mat classes' products.
 */
class vec3l {
    var values: LongArray

    // the zero vector
    constructor() : this(0L)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Long) {
        this.values = if (values.size == 1) LongArray(3) { values[0] } else values
    }
}
