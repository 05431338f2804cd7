/*
 * Defines a 2x2 float matrix stored in one four-element FloatArray. Arithmetic with mat2d, mat2f,
 * mat2l and mat2i operands, and with vec2 operands, is handed to external functions. Those
 * functions get the result array first and the operand arrays after it, or, for the in-place
 * variants, this matrix's own array first. Scalar plus, minus and times are done in Kotlin on a
 * copy, one element at a time. The companion object's init block calls Loader.init() when the
 * class is initialized, so it runs before any instance method can reach those external functions.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

/**
 * Holds no state other than values. The constructors and set overloads convert other element types
 * to Float on the way in.
 */
class mat2f {

    /**
     * Every method indexes this array as 0..3. It may be shared with the caller when a constructor
     * wraps an array instead of copying it.
     */
    lateinit var values: FloatArray

    /**
     * Gives the matrix its own zero-filled array, so later set calls never write into a caller's
     * array.
     */
    private fun alloc() {
        values = FloatArray(4)
    }

    /**
     * identity mat2f
     */
    constructor() : this(1.0f)

    /**
     * wraps the given values, or copies them if copy is set
     */
    constructor(values: FloatArray, copy: Boolean = true) {
        // With copy true, only the first four entries of the argument are copied, and the caller's
        // array stays independent of this matrix.
        if (copy) {
            alloc()
            set(values)
        } else {
            // With copy false, the matrix and the caller share one array, so a write through
            // either one is seen by the other. unaryMinus, unaryPlus and invert use this to avoid
            // a second copy.
            this.values = values
        }
    }

    /**
     * a single value fills the diagonal, otherwise the values are used as they are
     */
    constructor(vararg values: Float) {
        // A single argument fills the diagonal. For example, the no-argument constructor passes
        // 1.0f, which gives values [1, 0, 0, 1], because the fresh array is already zero
        // elsewhere.
        if (values.size == 1) {
            alloc()
            for (i in 0 until 2) {
                // 2 * i + i is 3 * i, so i = 0 and i = 1 hit indices 0 and 3. These are the
                // diagonal of a 2x2 array, whichever order the rows are stored in.
                this.values[2 * i + i] = values[0]
            }
        } else {
            // With any other number of arguments, the vararg array itself becomes the backing
            // array, without a copy.
            this.values = values
        }
    }

    /**
     * constructed from other mat2f
     */
    constructor(other: mat2f) {
        alloc()
        set(other)
    }

    /**
     * constructed from other mat2d
     */
    constructor(other: mat2d) {
        alloc()
        set(other)
    }

    /**
     * Each of the first four doubles is narrowed with toFloat, so precision beyond Float is lost.
     */
    constructor(other: DoubleArray) {
        alloc()
        set(other)
    }

    /**
     * constructed from other mat2l
     */
    constructor(other: mat2l) {
        alloc()
        set(other)
    }

    /**
     * Longs are converted with toFloat. Magnitudes above 2^24 can round to the nearest
     * representable float.
     */
    constructor(other: LongArray) {
        alloc()
        set(other)
    }

    /**
     * constructed from other mat2i
     */
    constructor(other: mat2i) {
        alloc()
        set(other)
    }

    constructor(other: IntArray) {
        alloc()
        set(other)
    }

    /**
     * The index is the flat position 0..3. Anything else throws ArrayIndexOutOfBoundsException.
     */
    fun set(index: Int, value: Float) {
        values[index] = value
    }

    fun get(index: Int): Float {
        return values[index]
    }

    /**
     * mat2f = mat2f
     */
    fun setv(vararg other: Float) {
        // Reads exactly the first four arguments. Fewer than four throws, and any extra arguments
        // are ignored.
        for (i in 0 until 4) {
            values[i] = other[i]
        }
    }

    /**
     * Copies element by element into the existing array, so an array shared through the wrapping
     * constructor sees the change too.
     */
    fun set(other: FloatArray) {
        for (i in 0 until 4) {
            values[i] = other[i]
        }
    }

    fun set(other: mat2f) {
        set(other.values)
    }

    /**
     * mat2f = mat2d
     */
    private fun setv(vararg other: Double) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: DoubleArray) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: mat2d) {
        set(other.values)
    }

    /**
     * mat2f = mat2l
     */
    private fun setv(vararg other: Long) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: LongArray) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: mat2l) {
        set(other.values)
    }

    /**
     * mat2f = mat2i
     */
    private fun setv(vararg other: Int) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: IntArray) {
        for (i in 0 until 4) {
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: mat2i) {
        set(other.values)
    }

    /**
     * mat2f + mat2d
     */
    operator fun plus(other: mat2d): mat2d {
        val r = mat2d()
        // The result goes into the fresh mat2d's array, so neither operand is modified.
        mat2fplusmat2d(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f += mat2d
     */
    fun plusAssign(other: mat2d): mat2f {
        // This is not declared operator, so on a var, m += x resolves to plus and reassigns m.
        // Call plusAssign or add directly to change the array in place; the returned this allows
        // chaining.
        mat2fplusmat2dAssign(this.values, other.values)

        return this
    }

    /**
     * Makes the same external call as plusAssign.
     */
    fun add(other: mat2d): mat2f {
        mat2fplusmat2dAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f + Double
     */
    operator fun plus(other: Double): mat2d {
        // Adding a Double gives a mat2d result built by mat2d(this), and the matrix itself is not
        // changed.
        val r = mat2d(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] + other
        }
        return r
    }

    /**
     * mat2f - mat2d
     */
    operator fun minus(other: mat2d): mat2d {
        val r = mat2d()
        mat2fminusmat2d(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f -= mat2d
     */
    fun minusAssign(other: mat2d): mat2f {
        mat2fminusmat2dAssign(this.values, other.values)

        return this
    }

    fun subtract(other: mat2d): mat2f {
        mat2fminusmat2dAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f - Double
     */
    operator fun minus(other: Double): mat2d {
        val r = mat2d(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] - other
        }
        return r
    }

    /**
     * mat2f * mat2d
     */
    operator fun times(other: mat2d): mat2d {
        val r = mat2d()
        mat2ftimesmat2d(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f *= mat2d
     */
    fun timesAssign(other: mat2d): mat2f {
        mat2ftimesmat2dAssign(this.values, other.values)

        return this
    }

    fun multiply(other: mat2d): mat2f {
        mat2ftimesmat2dAssign(this.values, other.values)
        return this
    }

    /**
     * component wise mat2f * Double
     */
    operator fun times(other: Double): mat2d {
        val r = mat2d(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] * other
        }
        return r
    }

    /**
     * mat2f + mat2f
     */
    operator fun plus(other: mat2f): mat2f {
        val r = mat2f()
        mat2fplusmat2f(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f += mat2f
     */
    fun plusAssign(other: mat2f): mat2f {
        mat2fplusmat2fAssign(this.values, other.values)

        return this
    }

    fun add(other: mat2f): mat2f {
        mat2fplusmat2fAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f + Float
     */
    operator fun plus(other: Float): mat2f {
        // Works on a copy made by the mat2f(mat2f) constructor. For example, [1, 0, 0, 1] + 2f
        // gives [3, 2, 2, 3].
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] + other
        }
        return r
    }

    /**
     * mat2f - mat2f
     */
    operator fun minus(other: mat2f): mat2f {
        val r = mat2f()
        mat2fminusmat2f(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f -= mat2f
     */
    fun minusAssign(other: mat2f): mat2f {
        mat2fminusmat2fAssign(this.values, other.values)

        return this
    }

    fun subtract(other: mat2f): mat2f {
        mat2fminusmat2fAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f - Float
     */
    operator fun minus(other: Float): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] - other
        }
        return r
    }

    /**
     * mat2f * mat2f
     */
    operator fun times(other: mat2f): mat2f {
        val r = mat2f()
        // Unlike the element-wise scalar times, this passes both arrays to the external function
        // and writes the result into a new identity-initialized mat2f.
        mat2ftimesmat2f(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f *= mat2f
     */
    fun timesAssign(other: mat2f): mat2f {
        mat2ftimesmat2fAssign(this.values, other.values)

        return this
    }

    fun multiply(other: mat2f): mat2f {
        mat2ftimesmat2fAssign(this.values, other.values)
        return this
    }

    /**
     * component wise mat2f * Float
     */
    operator fun times(other: Float): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] * other
        }
        return r
    }

    /**
     * mat2f + mat2l
     */
    operator fun plus(other: mat2l): mat2f {
        val r = mat2f()
        mat2fplusmat2l(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f += mat2l
     */
    fun plusAssign(other: mat2l): mat2f {
        mat2fplusmat2lAssign(this.values, other.values)

        return this
    }

    fun add(other: mat2l): mat2f {
        mat2fplusmat2lAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f + Long
     */
    operator fun plus(other: Long): mat2f {
        // Float plus Long evaluates to Float in Kotlin, so the result stays a mat2f.
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] + other
        }
        return r
    }

    /**
     * mat2f - mat2l
     */
    operator fun minus(other: mat2l): mat2f {
        val r = mat2f()
        mat2fminusmat2l(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f -= mat2l
     */
    fun minusAssign(other: mat2l): mat2f {
        mat2fminusmat2lAssign(this.values, other.values)

        return this
    }

    fun subtract(other: mat2l): mat2f {
        mat2fminusmat2lAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f - Long
     */
    operator fun minus(other: Long): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] - other
        }
        return r
    }

    /**
     * mat2f * mat2l
     */
    operator fun times(other: mat2l): mat2f {
        val r = mat2f()
        mat2ftimesmat2l(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f *= mat2l
     */
    fun timesAssign(other: mat2l): mat2f {
        mat2ftimesmat2lAssign(this.values, other.values)

        return this
    }

    fun multiply(other: mat2l): mat2f {
        mat2ftimesmat2lAssign(this.values, other.values)
        return this
    }

    /**
     * component wise mat2f * Long
     */
    operator fun times(other: Long): mat2f {
        val r = mat2f(this)
        // Each element is multiplied separately. For example, [1, 2, 3, 4] * 2L gives [2, 4, 6,
        // 8].
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] * other
        }
        return r
    }

    /**
     * mat2f + mat2i
     */
    operator fun plus(other: mat2i): mat2f {
        val r = mat2f()
        mat2fplusmat2i(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f += mat2i
     */
    fun plusAssign(other: mat2i): mat2f {
        mat2fplusmat2iAssign(this.values, other.values)

        return this
    }

    fun add(other: mat2i): mat2f {
        mat2fplusmat2iAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f + Int
     */
    operator fun plus(other: Int): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] + other
        }
        return r
    }

    /**
     * mat2f - mat2i
     */
    operator fun minus(other: mat2i): mat2f {
        val r = mat2f()
        mat2fminusmat2i(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f -= mat2i
     */
    fun minusAssign(other: mat2i): mat2f {
        mat2fminusmat2iAssign(this.values, other.values)

        return this
    }

    fun subtract(other: mat2i): mat2f {
        mat2fminusmat2iAssign(this.values, other.values)
        return this
    }

    /**
     * mat2f - Int
     */
    operator fun minus(other: Int): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] - other
        }
        return r
    }

    /**
     * mat2f * mat2i
     */
    operator fun times(other: mat2i): mat2f {
        val r = mat2f()
        mat2ftimesmat2i(r.values, this.values, other.values)
        return r
    }

    /**
     * mat2f *= mat2i
     */
    fun timesAssign(other: mat2i): mat2f {
        mat2ftimesmat2iAssign(this.values, other.values)
        return this
    }

    fun multiply(other: mat2i): mat2f {
        mat2ftimesmat2iAssign(this.values, other.values)
        return this
    }

    /**
     * component wise mat2f * Int
     */
    operator fun times(other: Int): mat2f {
        val r = mat2f(this)
        r.values.forEachIndexed { index, e ->
            r.values[index] = r.values[index] * other
        }
        return r
    }

    /**
     * A vec2d operand gives a vec2d result, while the vec2f, vec2l and vec2i operands below all
     * give vec2f.
     */
    operator fun times(v: vec2d): vec2d {
        val r = vec2d()
        mat2ftimesvec2d(r.values, this.values, v.values)
        return r
    }

    operator fun times(v: vec2f): vec2f {
        val r = vec2f()
        mat2ftimesvec2f(r.values, this.values, v.values)
        return r
    }

    operator fun times(v: vec2l): vec2f {
        val r = vec2f()
        mat2ftimesvec2l(r.values, this.values, v.values)
        return r
    }

    operator fun times(v: vec2i): vec2f {
        val r = vec2f()
        mat2ftimesvec2i(r.values, this.values, v.values)
        return r
    }

    operator fun unaryMinus(): mat2f {
        // Writes into a fresh array, then wraps it without copying, so the result never shares
        // storage with this matrix.
        val r = FloatArray(4)
        r.forEachIndexed { index, e ->
            r[index] = -values[index]
        }
        return mat2f(r, false)
    }

    operator fun unaryPlus(): mat2f {
        // Returns a separate copy with equal values, not this same object.
        val r = FloatArray(4)
        r.forEachIndexed { index, e ->
            r[index] = values[index]
        }
        return mat2f(r, false)
    }

    fun invert(): mat2f? {
        // When the external call returns null, invert returns null. Otherwise the returned array
        // is wrapped without copying, and this matrix is left as it was.
        val r = mat2finvert(values)
        return if (r == null) {
            null
        } else mat2f(r, false)
    }

    fun setIdentity(): mat2f {
        // Zeroes all four entries first, then writes 1.0f at indices 0 and 3. The result is the
        // identity whatever the matrix held before.
        for (i in 0 until 4) {
            this.values[i] = 0.0f
        }
        for (i in 0 until 2) {
            this.values[2 * i + i] = 1.0f
        }
        return this
    }

    companion object {
        /**
         * Runs once when the class is initialized, before any constructor or external arithmetic
         * call completes.
         */
        init {
            Loader.init()
        }
    }


    override fun toString(): String {
        // Separates all entries with commas and adds a space before index 2. For example, the
        // identity prints as "mat2f(1.0,0.0, 0.0,1.0)".
        val sb = StringBuilder("mat2f(")
        val n = 4
        for (i in 0 until n) {
            if (i > 0) {
                sb.append(',')
                if ((i) % (2) == 0) {
                    sb.append(' ')
                }
            }
            sb.append("" + values[i])
        }
        sb.append(")")
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other is mat2f) {
            // Arrays.equals compares floats by their bit patterns, so NaN equals NaN, but 0.0f and
            // -0.0f count as different.
            return Arrays.equals(values, other.values)
        }
        return false
    }

    override fun hashCode(): Int {
        // This is derived from the same array contents that equals compares, so it stays
        // consistent with equals. It changes whenever values is changed, which matters for a
        // matrix already used as a key in a hash map or set.
        return 2673 * Arrays.hashCode(values)
    }




























}
