/*
 * Holds a 2×2 matrix of doubles as a flat four-element array and does arithmetic on it, alone or
 * mixed with the float, long and int matrix types and with two-element vectors. Scalar arithmetic
 * is done here element by element. Matrix sums, differences and products, matrix–vector products
 * and inversion are handed to helper functions that receive the operand arrays. The plus, minus
 * and times operators build a new matrix and leave both operands unchanged, while plusAssign, add,
 * minusAssign, subtract, timesAssign and multiply overwrite this matrix's array and return this.
 * The companion object calls Loader.init() when the class is initialized, so that step comes
 * before every constructor and helper call.
 */
package de.brilaro.android_native.vut_jni

class mat2d {
    companion object {
        init {
            Loader.init()
        }
    }

    /**
     * Every constructor assigns it, either with a fresh four-entry array or with a caller's array
     * stored as is. The diagonal sits at indices 0 and 3 (i * 2 + i). Because it is a public var
     * it can be replaced, and every method still indexes 0 until 4 whatever the actual length.
     */
    lateinit var values: DoubleArray


    private fun alloc() {
        values = DoubleArray(4)
    }

    /**
     * Delegates to the one-value vararg constructor with 1.0, so the diagonal becomes 1.0 and the
     * other entries keep the array's zero default, giving the identity (1.0, 0.0, 0.0, 1.0).
     */
    @Suppress("unused")
    constructor()
            : this(1.0)


    /**
     * With copy true, the first four entries are copied into a new array, so later changes to the
     * argument do not reach this matrix. With copy false, the argument itself becomes values and
     * is shared; the operators use this for arrays they have just created.
     */
    constructor(values: DoubleArray, copy: Boolean = true) {
        if (copy) {
            alloc()
            set(values)
        } else {
            this.values = values
        }
    }

    constructor(vararg values: Double) {
        if (1 == values.size) {
            alloc()
            // a single value fills the diagonal
            for (i in 0 until 2)
                this.values[i * 2 + i] = values[0]
        } else {
            // Kotlin's assert is checked only when JVM assertions are enabled; the vararg array is
            // then kept without copying.
            assert(4 == values.size)
            this.values = values
        }
    }

    /**
     * Separates the entries with commas and puts a space after the second one, so the identity
     * prints as mat2d(1.0,0.0, 0.0,1.0).
     */
    override fun toString(): String {
        return StringBuilder("mat2d(").apply {
            for (i in 0 until 4) {
                if (i > 0) {
                    append(',')
                    if (i % 2 == 0) {
                        append(' ')
                    }
                }
                append("${values[i]}")
            }
        }.append(")").toString()
    }

    /**
     * Only another mat2d with the same array contents is equal, so float, long and int matrices
     * never compare equal. contentEquals compares doubles by their bits, so NaN equals NaN while
     * 0.0 and -0.0 differ.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? mat2d)?.values?.contentEquals(values) ?: false
    }

    /**
     * Built from the same contents that equals compares, so equal matrices hash alike; mutating
     * values changes the hash of a matrix already stored in a hash set or used as a map key.
     */
    override fun hashCode(): Int {
        return 2673 * values.contentHashCode()
    }


    /**
     * Valid indices are 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(index: Int): Double {
        return values[index]
    }

    operator fun set(index: Int, value: Double) {
        values[index] = value
    }

    /**
     * Reads the first four arguments, so fewer than four throws ArrayIndexOutOfBoundsException and
     * extra ones are ignored; it overwrites this matrix in place.
     */
    fun setv(vararg other: Double) {
        for (i in 0 until 4)
            values[i] = other[i]
    }

    fun set(other: DoubleArray) {
        for (i in 0 until 4)
            values[i] = other[i]
    }

    /**
     * Copies element by element, so the two matrices stay independent afterwards.
     */
    fun set(other: mat2d) {
        set(other.values)
    }

    constructor(other: mat2d) {
        alloc()
        set(other)
    }

    private fun setv(vararg other: Float) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: FloatArray) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: mat2f) {
        set(other.values)
    }

    /**
     * Allocates a fresh array before converting, so the result never shares storage with the
     * source.
     */
    constructor(other: mat2f) {
        alloc()
        set(other)
    }


    constructor(other: FloatArray) {
        alloc()
        set(other)
    }


    private fun setv(vararg other: Long) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: LongArray) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: mat2l) {
        set(other.values)
    }

    constructor(other: mat2l) {
        alloc()
        set(other)
    }


    constructor(other: LongArray) {
        alloc()
        set(other)
    }


    private fun setv(vararg other: Int) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: IntArray) {
        for (i in 0 until 4)
            values[i] = other[i].toDouble()
    }

    private fun set(other: mat2i) {
        set(other.values)
    }

    constructor(other: mat2i) {
        alloc()
        set(other)
    }


    constructor(other: IntArray) {
        alloc()
        set(other)
    }


    /**
     * Fills a new array and passes copy = false because nothing else holds that array; this matrix
     * is unchanged.
     */
    operator fun unaryMinus(): mat2d {
        val m = DoubleArray(4)
        for (i in 0 until 4)
            m[i] = -values[i]

        return mat2d(m, false)
    }

    /**
     * Returns an independent copy with the same entries.
     */
    operator fun unaryPlus(): mat2d {
        val m = DoubleArray(4)
        for (i in 0 until 4)
            m[i] = +values[i]

        return mat2d(m, false)
    }


    /**
     * SetIdentity sets (overwrites) this matrix to be the identity.
     */
    fun setIdentity(): mat2d {

        // Zeroes every entry first, because the diagonal loop below only writes indices 0 and 3.
        for (i in 0 until 4)
            values[i] = 0.0

        for (i in 0 until 2)
            values[i * 2 + i] = 1.0

        return this
    }



    /**
     * Starts from an identity matrix and passes its array to the helper first, followed by this
     * matrix's array and then other's. The result is whatever the helper leaves in that first
     * array, and neither operand is modified.
     */
    operator fun plus(other: mat2d): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dplusmat2d(this, this@mat2d.values, other.values)
            }
        }
    }



    /**
     * Not marked operator, so `a += b` on a var compiles to plus and rebinds a to a new matrix;
     * call this by name to update in place.
     */
    fun plusAssign(other: mat2d): mat2d {
        mat2dplusmat2dAssign(values, other.values)
        return this
    }

    /**
     * Makes the same call as plusAssign. Other matrices that share this array through copy = false
     * also see the change.
     */
    fun add(other: mat2d): mat2d {
        mat2dplusmat2dAssign(values, other.values)
        return this
    }

    /**
     * Adds the scalar to all four entries, not only the diagonal: the identity plus 2.0 gives
     * (3.0, 2.0, 2.0, 3.0). It works on a copy, so this matrix stays unchanged.
     */
    operator fun plus(scalar: Double): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] += scalar
        }
        return r
    }


    operator fun minus(other: mat2d): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dminusmat2d(this, this@mat2d.values, other.values)
            }
        }
    }



    fun minusAssign(other: mat2d): mat2d {
        mat2dminusmat2dAssign(values, other.values)
        return this
    }

    fun subtract(other: mat2d): mat2d {
        mat2dminusmat2dAssign(values, other.values)
        return this
    }

    /**
     * Subtracts the scalar from every entry of a copy: the identity minus 1.0 gives (0.0, -1.0,
     * -1.0, 0.0).
     */
    operator fun minus(scalar: Double): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] -= scalar
        }
        return r
    }


    /**
     * The helper receives this matrix's array before other's, and a matrix product generally
     * depends on that order.
     */
    operator fun times(other: mat2d): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dtimesmat2d(this, this@mat2d.values, other.values)
            }
        }
    }



    /**
     * Not an operator either, so `*=` on a var builds a new matrix through times instead of
     * calling this.
     */
    fun timesAssign(other: mat2d): mat2d {
        mat2dtimesmat2dAssign(values, other.values)
        return this
    }

    fun multiply(other: mat2d): mat2d {
        mat2dtimesmat2dAssign(values, other.values)
        return this
    }

    /**
     * Scales every entry of a copy: the identity times 3.0 gives (3.0, 0.0, 0.0, 3.0).
     */
    operator fun times(scalar: Double): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] *= scalar
        }
        return r
    }


    /**
     * The float-matrix overloads mirror the double ones through mixed-type helpers, and their
     * result is always a double matrix.
     */
    operator fun plus(other: mat2f): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dplusmat2f(this, this@mat2d.values, other.values)
            }
        }
    }


    fun plusAssign(other: mat2f): mat2d {
        mat2dplusmat2fAssign(values, other.values)
        return this
    }

    fun add(other: mat2f): mat2d {
        mat2dplusmat2fAssign(values, other.values)
        return this
    }

    /**
     * The Float scalar is widened in each addition, so 0.1f adds 0.10000000149011612 rather than
     * 0.1.
     */
    operator fun plus(scalar: Float): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] += scalar
        }
        return r
    }


    operator fun minus(other: mat2f): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dminusmat2f(this, this@mat2d.values, other.values)
            }
        }
    }



    fun minusAssign(other: mat2f): mat2d {
        mat2dminusmat2fAssign(values, other.values)
        return this
    }

    fun subtract(other: mat2f): mat2d {
        mat2dminusmat2fAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Float): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] -= scalar
        }
        return r
    }


    operator fun times(other: mat2f): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dtimesmat2f(this, this@mat2d.values, other.values)
            }
        }
    }



    fun timesAssign(other: mat2f): mat2d {
        mat2dtimesmat2fAssign(values, other.values)
        return this
    }

    fun multiply(other: mat2f): mat2d {
        mat2dtimesmat2fAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Float): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] *= scalar
        }
        return r
    }


    /**
     * The long-matrix overloads follow the same pattern as the float ones.
     */
    operator fun plus(other: mat2l): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dplusmat2l(this, this@mat2d.values, other.values)
            }
        }
    }


    fun plusAssign(other: mat2l): mat2d {
        mat2dplusmat2lAssign(values, other.values)
        return this
    }

    fun add(other: mat2l): mat2d {
        mat2dplusmat2lAssign(values, other.values)
        return this
    }

    /**
     * A Long scalar is converted to Double for each addition; magnitudes beyond 2^53 may be
     * rounded.
     */
    operator fun plus(scalar: Long): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] += scalar
        }
        return r
    }


    operator fun minus(other: mat2l): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dminusmat2l(this, this@mat2d.values, other.values)
            }
        }
    }



    fun minusAssign(other: mat2l): mat2d {
        mat2dminusmat2lAssign(values, other.values)
        return this
    }

    fun subtract(other: mat2l): mat2d {
        mat2dminusmat2lAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Long): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] -= scalar
        }
        return r
    }


    operator fun times(other: mat2l): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dtimesmat2l(this, this@mat2d.values, other.values)
            }
        }
    }



    fun timesAssign(other: mat2l): mat2d {
        mat2dtimesmat2lAssign(values, other.values)
        return this
    }

    fun multiply(other: mat2l): mat2d {
        mat2dtimesmat2lAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Long): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] *= scalar
        }
        return r
    }


    /**
     * The int-matrix overloads follow the same pattern as the float and long ones.
     */
    operator fun plus(other: mat2i): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dplusmat2i(this, this@mat2d.values, other.values)
            }
        }
    }


    fun plusAssign(other: mat2i): mat2d {
        mat2dplusmat2iAssign(values, other.values)
        return this
    }

    fun add(other: mat2i): mat2d {
        mat2dplusmat2iAssign(values, other.values)
        return this
    }

    operator fun plus(scalar: Int): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] += scalar
        }
        return r
    }


    operator fun minus(other: mat2i): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dminusmat2i(this, this@mat2d.values, other.values)
            }
        }
    }



    fun minusAssign(other: mat2i): mat2d {
        mat2dminusmat2iAssign(values, other.values)
        return this
    }

    fun subtract(other: mat2i): mat2d {
        mat2dminusmat2iAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Int): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] -= scalar
        }
        return r
    }


    operator fun times(other: mat2i): mat2d {
        return mat2d().also {
            it.values.apply {
                mat2dtimesmat2i(this, this@mat2d.values, other.values)
            }
        }
    }



    fun timesAssign(other: mat2i): mat2d {
        mat2dtimesmat2iAssign(values, other.values)
        return this
    }

    fun multiply(other: mat2i): mat2d {
        mat2dtimesmat2iAssign(values, other.values)
        return this
    }

    /**
     * Int scalars convert to Double exactly, so the identity times 2 gives (2.0, 0.0, 0.0, 2.0).
     */
    operator fun times(scalar: Int): mat2d {
        val r = mat2d(this)

        for (i in r.values.indices) {
            (r.values)[i] *= scalar
        }
        return r
    }


    /**
     * Inside apply, this.values is the new vector's array, which goes to the helper first,
     * followed by the matrix array and the vector array; this matrix is not changed.
     */
    operator fun times(v: vec2d): vec2d {
        return vec2d().apply {
            mat2dtimesvec2d(this.values, this@mat2d.values, v.values)
        }
    }


    /**
     * Every vector overload returns a vec2d, whatever the vector's element type.
     */
    operator fun times(v: vec2f): vec2d {
        return vec2d().apply {
            mat2dtimesvec2f(this.values, this@mat2d.values, v.values)
        }
    }


    operator fun times(v: vec2l): vec2d {
        return vec2d().apply {
            mat2dtimesvec2l(this.values, this@mat2d.values, v.values)
        }
    }


    operator fun times(v: vec2i): vec2d {
        return vec2d().apply {
            mat2dtimesvec2i(this.values, this@mat2d.values, v.values)
        }
    }


    // null when the native side cannot invert the matrix
    fun invert(): mat2d? {
        // A non-null array from the helper is wrapped with copy = false, so the result owns it;
        // this matrix keeps its original entries.
        val inverted = mat2dinvert(values)
        return if (null == inverted)
            null
        else
            mat2d(inverted, false)
    }
}
