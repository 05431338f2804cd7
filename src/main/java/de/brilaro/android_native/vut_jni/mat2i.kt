/*
 * Holds a 2×2 integer matrix as a flat four-element IntArray, and supports building it, converting
 * it from float, double and long matrices or arrays, and doing arithmetic with it.
 * Matrix-with-matrix and matrix-with-vector sums, differences and products go to functions named
 * after the operand types, which get the destination array first and the operand arrays after it.
 * Scalar operations are done here, entry by entry. The binary operators return a new object whose
 * element type follows the other operand, so mat2i plus mat2d gives a mat2d. plusAssign,
 * minusAssign and timesAssign, and their aliases, instead overwrite this matrix's own array and
 * return this.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

class mat2i {

    companion object {
        init {
            // This runs once, when the class is first initialized, so it comes before any instance
            // exists or any arithmetic call is made.
            Loader.init()
        }
    }

    /**
     * Index i*2+i holds the diagonal entry for i = 0 or 1. Some constructors adopt the caller's
     * array, so later writes to that array by the caller show up here.
     */
    lateinit var values: IntArray















    /**
     * Gives a fresh zero-filled array. The converting constructors call it before their set call
     * writes all four entries.
     */
    private fun alloc() {
        values = IntArray(2 * 2)
    }

    /**
     * Delegates with the single value 1, which fills the diagonal of a zeroed array and so gives
     * the identity 1,0,0,1.
     */
    constructor() : this(1)
    /**
     * With copy true, the first four elements are copied and a shorter array throws. With copy
     * false, the array is adopted without a length check and both references share changes. The
     * negation methods use copy=false for arrays they have just created.
     */
    constructor(values: IntArray, copy: Boolean = true) {
        if (copy) {
            alloc()
            set(values)
        } else {
            this.values = values
        }
    }
    // A single value fills the diagonal; otherwise the array is used as is.
    constructor(vararg values: Int) {
        // Example: mat2i(5) holds 5,0,0,5.
        if (values.size == 1) {
            alloc()
            for(i in 0..1) {
                this.values[i * 2 + i] = values[0]
            }
        } else {
            // Kotlin's assert only checks when JVM assertions are enabled. Otherwise an argument
            // array of any length is adopted as the backing store.
            assert(values.size == 2 * 2)
            this.values = values
        }
    }

    operator fun unaryMinus(): mat2i {
        // Int negation wraps, so Int.MIN_VALUE stays Int.MIN_VALUE.
        return mat2i(IntArray(2 * 2) { i -> -values[i] }, false)
    }
    operator fun unaryPlus(): mat2i {
        // Returns an independent copy, since unary plus leaves each Int unchanged.
        return mat2i(IntArray(2 * 2) { i -> +values[i] }, false)
    }

    /**
     * All four entries are cleared before the diagonal is set, so the old content does not matter.
     * Returns this so calls can be chained.
     */
    fun setIdentity(): mat2i {
        for(i in 0 until 2 * 2) {
            values[i] = 0
        }
        for(i in 0..1) {
            this.values[i * 2 + i] = 1
        }
        return this
    }

    /**
     * Takes a flat index from 0 to 3. Any other index throws ArrayIndexOutOfBoundsException.
     */
    fun get(index: Int): Int {
        return this.values[index]
    }

    fun set(index: Int, value: Int) {
        this.values[index] = value
    }
    /**
     * Commas separate the entries and a space follows every second one, so the identity prints as
     * mat2i(1,0, 0,1).
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("mat2i")
        sb.append("(")
        for(i in 0 until 2 * 2) {
            if (i > 0) {
                sb.append(',')
                if (i % 2 == 0) {
                    sb.append(' ')
                }
            }
            sb.append(values[i].toString())
        }
        sb.append(")")
        return sb.toString()
    }

    /**
     * Compares the backing arrays entry by entry. Other matrix types are never equal to this one,
     * even when they hold the same numbers.
     */
    override fun equals(other: Any?): Boolean {
        return when(other) {
            is mat2i -> Arrays.equals(values, other.values)
            else -> false
        }
    }

    /**
     * Scaling Arrays.hashCode keeps equal content giving equal hashes, which matches equals.
     */
    override fun hashCode(): Int {
        return Arrays.hashCode(values) * 2673
    }

    /**
     * Float to Int truncates toward zero, NaN becomes 0, and out-of-range values clamp to
     * Int.MIN_VALUE or Int.MAX_VALUE. So 2.9f gives 2 and -2.9f gives -2.
     */
    private fun setv(vararg other: Float) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    private fun set(other: FloatArray) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    /**
     * Reads the other matrix's values through the FloatArray overload above.
     */
    private fun set(other: mat2f) {
        return set(other.values)
    }

    /**
     * Allocates a new array, then truncates each float entry by the rules above.
     */
    constructor(other: mat2f) {
        alloc()
        set(other)
    }

    constructor(other: FloatArray) {
        alloc()
        set(other)
    }

    /**
     * Double to Int follows the same truncate, NaN and clamp rules as Float.
     */
    private fun setv(vararg other: Double) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    private fun set(other: DoubleArray) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    private fun set(other: mat2d) {
        return set(other.values)
    }

    constructor(other: mat2d) {
        alloc()
        set(other)
    }

    constructor(other: DoubleArray) {
        alloc()
        set(other)
    }

    /**
     * Long to Int keeps only the low 32 bits, so 4294967297L becomes 1.
     */
    private fun setv(vararg other: Long) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    private fun set(other: LongArray) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i].toInt()
        }
    }

    private fun set(other: mat2l) {
        return set(other.values)
    }

    constructor(other: mat2l) {
        alloc()
        set(other)
    }

    constructor(other: LongArray) {
        alloc()
        set(other)
    }

    /**
     * Reads the first four arguments. Fewer than four throws, and any extras are ignored.
     */
    fun setv(vararg other: Int) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i]
        }
    }

    /**
     * Copies element by element rather than adopting the array, so the caller keeps sole use of
     * its own array.
     */
    fun set(other: IntArray) {
        for (i in 0 until 2 * 2) {
            values[i] = other[i]
        }
    }

    fun set(other: mat2i) {
        return set(other.values)
    }

    /**
     * The copy never shares the source's array.
     */
    constructor(other: mat2i) {
        alloc()
        set(other)
    }

    /**
     * A fresh mat2d is given as the destination, and neither operand is passed as one.
     */
    operator fun plus(other: mat2d): mat2d {
        val result = mat2d()
        mat2iplusmat2d(result.values, values, other.values)
        return result
    }
    /**
     * Passes this matrix's own Int array as the destination and returns this. It is not an
     * operator function, so it must be called by name.
     */
    fun plusAssign(other: mat2d): mat2i {
        mat2iplusmat2dAssign(values, other.values)
        return this
    }
    /**
     * Alias of plusAssign. subtract and multiply below alias minusAssign and timesAssign in the
     * same way.
     */
    fun add(other:mat2d): mat2i {
        return this.plusAssign(other)
    }
    /**
     * Builds a mat2d from this, then adds the scalar to each of its entries, leaving this matrix
     * unchanged.
     */
    operator fun plus(scalar: Double): mat2d {
        val mat = mat2d(this)
        for(i in mat.values.indices) {
            mat.values[i] += scalar
        }
        return mat
    }
    operator fun minus(other: mat2d): mat2d {
        val result = mat2d()
        mat2iminusmat2d(result.values, values, other.values)
        return result
    }
    fun minusAssign(other: mat2d): mat2i {
        mat2iminusmat2dAssign(values, other.values)
        return this
    }
    fun subtract(other:mat2d): mat2i {
        return this.minusAssign(other)
    }
    operator fun minus(scalar: Double): mat2d {
        val mat = mat2d(this)
        for(i in mat.values.indices) {
            mat.values[i] -= scalar
        }
        return mat
    }
    /**
     * This is the matrix product routine. times with a scalar below scales each entry instead.
     */
    operator fun times(other: mat2d): mat2d {
        val result = mat2d()
        mat2itimesmat2d(result.values, values, other.values)
        return result
    }
    fun timesAssign(other: mat2d): mat2i {
        mat2itimesmat2dAssign(values, other.values)
        return this
    }
    fun multiply(other:mat2d): mat2i {
        return this.timesAssign(other)
    }
    /**
     * Scales each entry of a mat2d built from this.
     */
    operator fun times(scalar: Double): mat2d {
        val mat = mat2d(this)
        for(i in mat.values.indices) {
            mat.values[i] *= scalar
        }
        return mat
    }
    operator fun plus(other: mat2f): mat2f {
        val result = mat2f()
        mat2iplusmat2f(result.values, values, other.values)
        return result
    }
    fun plusAssign(other: mat2f): mat2i {
        mat2iplusmat2fAssign(values, other.values)
        return this
    }
    fun add(other:mat2f): mat2i {
        return this.plusAssign(other)
    }
    /**
     * Same pattern as the Double scalar forms, done on a mat2f.
     */
    operator fun plus(scalar: Float): mat2f {
        val mat = mat2f(this)
        for(i in mat.values.indices) {
            mat.values[i] += scalar
        }
        return mat
    }
    operator fun minus(other: mat2f): mat2f {
        val result = mat2f()
        mat2iminusmat2f(result.values, values, other.values)
        return result
    }
    fun minusAssign(other: mat2f): mat2i {
        mat2iminusmat2fAssign(values, other.values)
        return this
    }
    fun subtract(other:mat2f): mat2i {
        return this.minusAssign(other)
    }
    operator fun minus(scalar: Float): mat2f {
        val mat = mat2f(this)
        for(i in mat.values.indices) {
            mat.values[i] -= scalar
        }
        return mat
    }
    operator fun times(other: mat2f): mat2f {
        val result = mat2f()
        mat2itimesmat2f(result.values, values, other.values)
        return result
    }
    fun timesAssign(other: mat2f): mat2i {
        mat2itimesmat2fAssign(values, other.values)
        return this
    }
    fun multiply(other:mat2f): mat2i {
        return this.timesAssign(other)
    }
    operator fun times(scalar: Float): mat2f {
        val mat = mat2f(this)
        for(i in mat.values.indices) {
            mat.values[i] *= scalar
        }
        return mat
    }
    operator fun plus(other: mat2l): mat2l {
        val result = mat2l()
        mat2iplusmat2l(result.values, values, other.values)
        return result
    }
    fun plusAssign(other: mat2l): mat2i {
        mat2iplusmat2lAssign(values, other.values)
        return this
    }
    fun add(other:mat2l): mat2i {
        return this.plusAssign(other)
    }
    /**
     * Scalar arithmetic happens on a mat2l, so the entries are combined with the Long scalar in
     * Long.
     */
    operator fun plus(scalar: Long): mat2l {
        val mat = mat2l(this)
        for(i in mat.values.indices) {
            mat.values[i] += scalar
        }
        return mat
    }
    operator fun minus(other: mat2l): mat2l {
        val result = mat2l()
        mat2iminusmat2l(result.values, values, other.values)
        return result
    }
    fun minusAssign(other: mat2l): mat2i {
        mat2iminusmat2lAssign(values, other.values)
        return this
    }
    fun subtract(other:mat2l): mat2i {
        return this.minusAssign(other)
    }
    operator fun minus(scalar: Long): mat2l {
        val mat = mat2l(this)
        for(i in mat.values.indices) {
            mat.values[i] -= scalar
        }
        return mat
    }
    operator fun times(other: mat2l): mat2l {
        val result = mat2l()
        mat2itimesmat2l(result.values, values, other.values)
        return result
    }
    fun timesAssign(other: mat2l): mat2i {
        mat2itimesmat2lAssign(values, other.values)
        return this
    }
    fun multiply(other:mat2l): mat2i {
        return this.timesAssign(other)
    }
    operator fun times(scalar: Long): mat2l {
        val mat = mat2l(this)
        for(i in mat.values.indices) {
            mat.values[i] *= scalar
        }
        return mat
    }
    /**
     * mat2i() starts as the identity, and its array is passed as the destination.
     */
    operator fun plus(other: mat2i): mat2i {
        val result = mat2i()
        mat2iplusmat2i(result.values, values, other.values)
        return result
    }
    fun plusAssign(other: mat2i): mat2i {
        mat2iplusmat2iAssign(values, other.values)
        return this
    }
    fun add(other:mat2i): mat2i {
        return this.plusAssign(other)
    }
    /**
     * mat2i(this) copies, so this is untouched. Int addition wraps, so Int.MAX_VALUE + 1 gives
     * Int.MIN_VALUE.
     */
    operator fun plus(scalar: Int): mat2i {
        val mat = mat2i(this)
        for(i in mat.values.indices) {
            mat.values[i] += scalar
        }
        return mat
    }
    operator fun minus(other: mat2i): mat2i {
        val result = mat2i()
        mat2iminusmat2i(result.values, values, other.values)
        return result
    }
    fun minusAssign(other: mat2i): mat2i {
        mat2iminusmat2iAssign(values, other.values)
        return this
    }
    fun subtract(other:mat2i): mat2i {
        return this.minusAssign(other)
    }
    operator fun minus(scalar: Int): mat2i {
        val mat = mat2i(this)
        for(i in mat.values.indices) {
            mat.values[i] -= scalar
        }
        return mat
    }
    operator fun times(other: mat2i): mat2i {
        val result = mat2i()
        mat2itimesmat2i(result.values, values, other.values)
        return result
    }
    fun timesAssign(other: mat2i): mat2i {
        mat2itimesmat2iAssign(values, other.values)
        return this
    }
    fun multiply(other:mat2i): mat2i {
        return this.timesAssign(other)
    }
    /**
     * Int multiplication wraps on overflow, like plus and minus.
     */
    operator fun times(scalar: Int): mat2i {
        val mat = mat2i(this)
        for(i in mat.values.indices) {
            mat.values[i] *= scalar
        }
        return mat
    }

    /**
     * Matrix-vector product into a new vec2d. The vec2f, vec2l and vec2i overloads make the same
     * destination-first call.
     */
    operator fun times(v: vec2d): vec2d {
        val result = vec2d()
        mat2itimesvec2d(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec2f): vec2f {
        val result = vec2f()
        mat2itimesvec2f(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec2l): vec2l {
        val result = vec2l()
        mat2itimesvec2l(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec2i): vec2i {
        val result = vec2i()
        mat2itimesvec2i(result.values, values, v.values)
        return result
    }

}
