package de.brilaro.android_native.vut_jni

/**
 * A column vector of 2 longs in one flat array, the operand and result of the mat classes' products.
 */
class vec2l {
    var values: LongArray

    // the zero vector
    constructor() : this(0L)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Long) {
        this.values = if (values.size == 1) LongArray(2) { values[0] } else values
    }

    var x: Long
        get() = values[0]
        set(value) { values[0] = value }

    var y: Long
        get() = values[1]
        set(value) { values[1] = value }
}
