package de.brilaro.android_native.vut_jni

/**
 * A column vector of 2 ints in one flat array, the operand and result of the mat classes' products.
 */
class vec2i {
    var values: IntArray

    // the zero vector
    constructor() : this(0)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Int) {
        this.values = if (values.size == 1) IntArray(2) { values[0] } else values
    }

    var x: Int
        get() = values[0]
        set(value) { values[0] = value }

    var y: Int
        get() = values[1]
        set(value) { values[1] = value }
}
