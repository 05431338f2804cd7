package de.brilaro.android_native.vut_jni

/**
 * A column vector of 4 ints in one flat array, the operand and result of the mat classes' products.
 */
class vec4i {
    var values: IntArray

    // the zero vector
    constructor() : this(0)

    // a single value fills every component, otherwise the array is taken as is
    constructor(vararg values: Int) {
        this.values = if (values.size == 1) IntArray(4) { values[0] } else values
    }
}
