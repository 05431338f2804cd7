/*
 * Holds a 4x4 integer matrix as one flat 16-entry IntArray and gives it arithmetic with matrices
 * of its own and of other element types. Constructors either allocate a fresh array and copy or
 * convert entries into it, or adopt the caller's array directly, so whether storage is shared
 * depends on which one is used. Operators taking mat4d, mat4f or mat4l return a new matrix of that
 * type, while the Assign, add, subtract and multiply forms write back into this integer array and
 * return this. The element work is handed to top-level helpers that take the destination array
 * first and the operand arrays after, and the companion's initializer calls Loader.init() when the
 * class is initialised.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

class mat4i {
    /**
     * The diagonal sits at indices 0, 5, 10 and 15 (i * 4 + i). Each constructor either allocates
     * this array through alloc or adopts a caller's array; reading it before that throws.
     */
    lateinit var values: IntArray

    private fun  alloc() {
        values = IntArray(16)
    }

    /**
     * Delegates to the vararg constructor with one value, which puts 1 on the diagonal and leaves
     * zeros elsewhere, so a no-argument mat4i is the identity.
     */
    constructor() : this(1)

    /**
     * With copy true the first 16 entries are copied into a new array. With copy false the
     * caller's array is used directly, so later writes through either side show up in both.
     */
    constructor(values: IntArray, copy: Boolean = true) {
        if(copy) {
            alloc()
            set(values)
        } else {
            this.values = values
        }
    }

    // a single value fills the diagonal, otherwise the array is taken as is
    constructor(vararg values: Int) {
        // Example: mat4i(3) gives 3 at indices 0, 5, 10 and 15 and 0 elsewhere, because the
        // IntArray from alloc starts zeroed.
        if(values.size == 1) {
            alloc()
            for(i in 0 until 4) this.values[i * 4 + i] = values[0]
        } else this.values = values
    }

    /**
     * Builds a new negated array and hands it over with copy = false, so it is not copied a second
     * time. Int.MIN_VALUE negates to itself because Int arithmetic wraps.
     */
    operator fun unaryMinus(): mat4i {
        val result = IntArray(16)
        for(i in 0 until 16) result[i] = -values[i]
        return mat4i(result, copy = false)
    }

    /**
     * Returns an independent copy, not this, so changes to the result leave the original
     * untouched.
     */
    operator fun unaryPlus(): mat4i {
        val result = IntArray(16)
        for(i in 0 until 16) result[i] = values[i]
        return mat4i(result, copy = false)
    }

    /**
     * Clears all 16 entries before writing the diagonal, so earlier contents are discarded.
     * Returns this so calls can be chained.
     */
    fun setIdentity(): mat4i {
        for(i in 0 until 16) values[i] = 0
        for(i in 0 until 4) values[i * 4 + i] = 1
        return this
    }

    /**
     * The index is the flat position 0 to 15. Any other index throws
     * ArrayIndexOutOfBoundsException from the array.
     */
    operator fun get(index: Int): Int {
        return values[index]
    }

    operator fun set(index: Int, value: Int) {
        values[index] = value
    }

    /**
     * Prints the entries in array order with a space after every fourth comma, so the identity
     * reads mat4i(1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1).
     */
    override fun toString(): String {
        val s = StringBuilder("mat4i(")
        for(i in 0 until 16) {
            if(i > 0) {
                s.append(',')
                if(i % 4 == 0) s.append(' ')
            }
            s.append("${values[i]}")
        }
        return s.append(")").toString()
    }

    override fun equals(other: Any?): Boolean {
        val o = other as? mat4i
        // Compares entry by entry, so two matrices with distinct arrays but equal contents are
        // equal. Any non-mat4i, including null, is unequal.
        if(o != null) return Arrays.equals(values, o.values)
        return false
    }

    override fun hashCode(): Int {
        // Scales the content hash by a constant, so equal contents still give equal hashes, as
        // equals requires.
        return 2673 * Arrays.hashCode(values)
    }

    private fun setv(vararg v: Float) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    /**
     * Float to Int conversion truncates toward zero, so 2.9f becomes 2 and -2.9f becomes -2. NaN
     * becomes 0, and values beyond Int range clamp to Int.MIN_VALUE or Int.MAX_VALUE.
     */
    private fun set(v: FloatArray) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    private fun set(v: mat4f) {
        set(v.values)
    }

    /**
     * Allocates a fresh array and converts every entry from the float matrix, so the two never
     * share storage.
     */
    constructor(other: mat4f) {
        alloc()
        set(other)
    }

    constructor(other: FloatArray) {
        alloc()
        set(other)
    }

    private fun setv(vararg v: Double) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    /**
     * Uses the same truncation toward zero as the float version, for example 7.99 becomes 7.
     */
    private fun set(v: DoubleArray) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    private fun set(v: mat4d) {
        set(v.values)
    }

    constructor(other: mat4d) {
        alloc()
        set(other)
    }

    constructor(other: DoubleArray) {
        alloc()
        set(other)
    }

    private fun setv(vararg v: Long) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    /**
     * Long to Int keeps only the low 32 bits, so 4294967297L (2^32 + 1) becomes 1.
     */
    private fun set(v: LongArray) {
        for(i in 0 until 16) values[i] = v[i].toInt()
    }

    private fun set(v: mat4l) {
        set(v.values)
    }

    constructor(other: mat4l) {
        alloc()
        set(other)
    }

    constructor(other: LongArray) {
        alloc()
        set(other)
    }

    /**
     * Reads exactly the first 16 arguments. Fewer throw ArrayIndexOutOfBoundsException, and extras
     * are ignored.
     */
    fun setv(vararg other: Int) {
        for(i in 0 until 16) values[i] = other[i]
    }

    /**
     * Copies into the existing array rather than replacing it, so any matrix sharing this array
     * through copy = false sees the change.
     */
    fun set(other: IntArray) {
        for(i in 0 until 16) values[i] = other[i]
    }

    fun set(other: mat4i) {
        set(other.values)
    }

    /**
     * Copy constructor: the new matrix owns a separate array.
     */
    constructor(other: mat4i) {
        alloc()
        set(other)
    }

    /**
     * The helper receives the destination array first, then this matrix's entries, then the
     * other's. This matrix is left unchanged, and the result is a new mat4d.
     */
    operator fun plus(other: mat4d): mat4d {
        val result = mat4d()
        mat4iplusmat4d(result.values, values, other.values)
        return result
    }


    /**
     * Writes the result back into this integer array through the Assign helper and returns this.
     * It is an ordinary method, not the += operator, and add below does the same.
     */
    fun plusAssign(other: mat4d): mat4i {
        mat4iplusmat4dAssign(values, other.values)
        return this
    }

    fun add(other: mat4d): mat4i {
        mat4iplusmat4dAssign(values, other.values)
        return this
    }


    /**
     * Widens this matrix to mat4d, then adds the scalar to every entry, not only the diagonal. For
     * example, the identity plus 0.5 gives 1.5 on the diagonal and 0.5 elsewhere.
     */
    operator fun plus(x: Double): mat4d {
        val result = mat4d(this)
        for(i in result.values.indices) {
            result.values[i] += x
        }
        return result
    }

    operator fun minus(other: mat4d): mat4d {
        val result = mat4d()
        mat4iminusmat4d(result.values, values, other.values)
        return result
    }


    fun minusAssign(other: mat4d): mat4i {
        mat4iminusmat4dAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4d): mat4i {
        mat4iminusmat4dAssign(values, other.values)
        return this
    }


    /**
     * Subtracts the scalar from all 16 entries of a widened copy, so this matrix keeps its values.
     */
    operator fun minus(x: Double): mat4d {
        val result = mat4d(this)
        for(i in result.values.indices) {
            result.values[i] -= x
        }
        return result
    }

    /**
     * The product is computed by mat4itimesmat4d into a new mat4d, with this as the left operand
     * and other as the right.
     */
    operator fun times(other: mat4d): mat4d {
        val result = mat4d()
        mat4itimesmat4d(result.values, values, other.values)
        return result
    }


    fun timesAssign(other: mat4d): mat4i {
        mat4itimesmat4dAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4d): mat4i {
        mat4itimesmat4dAssign(values, other.values)
        return this
    }


    /**
     * Scales every entry of a mat4d copy, so an entry of 2 times 0.5 gives 1.0.
     */
    operator fun times(x: Double): mat4d {
        val result = mat4d(this)
        for(i in result.values.indices) {
            result.values[i] *= x
        }
        return result
    }

    /**
     * Follows the same pattern as the double overloads, with mat4f as the result type.
     */
    operator fun plus(other: mat4f): mat4f {
        val result = mat4f()
        mat4iplusmat4f(result.values, values, other.values)
        return result
    }


    fun plusAssign(other: mat4f): mat4i {
        mat4iplusmat4fAssign(values, other.values)
        return this
    }

    fun add(other: mat4f): mat4i {
        mat4iplusmat4fAssign(values, other.values)
        return this
    }


    operator fun plus(x: Float): mat4f {
        val result = mat4f(this)
        for(i in result.values.indices) {
            result.values[i] += x
        }
        return result
    }

    operator fun minus(other: mat4f): mat4f {
        val result = mat4f()
        mat4iminusmat4f(result.values, values, other.values)
        return result
    }


    fun minusAssign(other: mat4f): mat4i {
        mat4iminusmat4fAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4f): mat4i {
        mat4iminusmat4fAssign(values, other.values)
        return this
    }


    operator fun minus(x: Float): mat4f {
        val result = mat4f(this)
        for(i in result.values.indices) {
            result.values[i] -= x
        }
        return result
    }

    operator fun times(other: mat4f): mat4f {
        val result = mat4f()
        mat4itimesmat4f(result.values, values, other.values)
        return result
    }


    fun timesAssign(other: mat4f): mat4i {
        mat4itimesmat4fAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4f): mat4i {
        mat4itimesmat4fAssign(values, other.values)
        return this
    }


    operator fun times(x: Float): mat4f {
        val result = mat4f(this)
        for(i in result.values.indices) {
            result.values[i] *= x
        }
        return result
    }

    operator fun plus(other: mat4l): mat4l {
        val result = mat4l()
        mat4iplusmat4l(result.values, values, other.values)
        return result
    }


    fun plusAssign(other: mat4l): mat4i {
        mat4iplusmat4lAssign(values, other.values)
        return this
    }

    fun add(other: mat4l): mat4i {
        mat4iplusmat4lAssign(values, other.values)
        return this
    }


    /**
     * The addition runs on the Long entries of the mat4l copy, not in Int.
     */
    operator fun plus(x: Long): mat4l {
        val result = mat4l(this)
        for(i in result.values.indices) {
            result.values[i] += x
        }
        return result
    }

    operator fun minus(other: mat4l): mat4l {
        val result = mat4l()
        mat4iminusmat4l(result.values, values, other.values)
        return result
    }


    fun minusAssign(other: mat4l): mat4i {
        mat4iminusmat4lAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4l): mat4i {
        mat4iminusmat4lAssign(values, other.values)
        return this
    }


    operator fun minus(x: Long): mat4l {
        val result = mat4l(this)
        for(i in result.values.indices) {
            result.values[i] -= x
        }
        return result
    }

    operator fun times(other: mat4l): mat4l {
        val result = mat4l()
        mat4itimesmat4l(result.values, values, other.values)
        return result
    }


    fun timesAssign(other: mat4l): mat4i {
        mat4itimesmat4lAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4l): mat4i {
        mat4itimesmat4lAssign(values, other.values)
        return this
    }


    operator fun times(x: Long): mat4l {
        val result = mat4l(this)
        for(i in result.values.indices) {
            result.values[i] *= x
        }
        return result
    }

    /**
     * The result starts as the identity from mat4i() before mat4iplusmat4i writes into its array.
     */
    operator fun plus(other: mat4i): mat4i {
        val result = mat4i()
        mat4iplusmat4i(result.values, values, other.values)
        return result
    }


    fun plusAssign(other: mat4i): mat4i {
        mat4iplusmat4iAssign(values, other.values)
        return this
    }

    fun add(other: mat4i): mat4i {
        mat4iplusmat4iAssign(values, other.values)
        return this
    }


    /**
     * Copies this matrix, then adds x to every entry in Int arithmetic, which wraps on overflow:
     * Int.MAX_VALUE + 1 becomes Int.MIN_VALUE.
     */
    operator fun plus(x: Int): mat4i {
        val result = mat4i(this)
        for(i in result.values.indices) {
            result.values[i] += x
        }
        return result
    }

    operator fun minus(other: mat4i): mat4i {
        val result = mat4i()
        mat4iminusmat4i(result.values, values, other.values)
        return result
    }


    fun minusAssign(other: mat4i): mat4i {
        mat4iminusmat4iAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4i): mat4i {
        mat4iminusmat4iAssign(values, other.values)
        return this
    }


    operator fun minus(x: Int): mat4i {
        val result = mat4i(this)
        for(i in result.values.indices) {
            result.values[i] -= x
        }
        return result
    }

    operator fun times(other: mat4i): mat4i {
        val result = mat4i()
        mat4itimesmat4i(result.values, values, other.values)
        return result
    }


    fun timesAssign(other: mat4i): mat4i {
        mat4itimesmat4iAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4i): mat4i {
        mat4itimesmat4iAssign(values, other.values)
        return this
    }


    /**
     * Int scaling also wraps without error, for example 65536 * 65536 gives 0.
     */
    operator fun times(x: Int): mat4i {
        val result = mat4i(this)
        for(i in result.values.indices) {
            result.values[i] *= x
        }
        return result
    }

    /**
     * The matrix-vector product goes to mat4itimesvec4d with the result vector's array first. The
     * vector's element type sets the result type.
     */
    operator fun times(v: vec4d): vec4d {
        val result = vec4d()
        mat4itimesvec4d(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec4f): vec4f {
        val result = vec4f()
        mat4itimesvec4f(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec4l): vec4l {
        val result = vec4l()
        mat4itimesvec4l(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec4i): vec4i {
        val result = vec4i()
        mat4itimesvec4i(result.values, values, v.values)
        return result
    }


    /**
     * Pairs the 4x4 matrix with a vec3d and returns a new vec3d. The helper receives both arrays
     * unchanged.
     */
    operator fun times(v: vec3d): vec3d {
        val result = vec3d()
        mat4itimesvec3d(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec3f): vec3f {
        val result = vec3f()
        mat4itimesvec3f(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec3l): vec3l {
        val result = vec3l()
        mat4itimesvec3l(result.values, values, v.values)
        return result
    }


    operator fun times(v: vec3i): vec3i {
        val result = vec3i()
        mat4itimesvec3i(result.values, values, v.values)
        return result
    }


    /**
     * Kotlin initialises the companion together with the outer class, so Loader.init() runs once
     * before any mat4i is constructed or any of its helpers are called.
     */
    companion object {
        init {
            Loader.init()
        }
    }
}
