/*
 * Represents a 3×3 matrix of doubles held in a flat nine-element array, with arithmetic against
 * other matrix, vector and scalar types. Constructors either copy input into freshly allocated
 * storage or adopt a given array. The companion runs Loader.init() before any instance exists.
 * Matrix and vector operators allocate a new result and pass its array to a helper as the output
 * buffer, with the operands' arrays as inputs. The Assign, add, subtract and multiply variants
 * pass this.values as the output instead and return this, as do the transform builders, so calls
 * can be chained.
 */
package de.brilaro.android_native.vut_jni

class mat3d {
    /**
     * Every constructor assigns this, so it is never read uninitialized. alloc makes it nine
     * elements, but the non-copying constructors keep whatever array they are given.
     */
    lateinit var values:DoubleArray

    /**
     * Gives a zero-filled array. The diagonal constructor relies on those zeros off the diagonal,
     * while the copying constructors overwrite all nine entries.
     */
    private  fun alloc(){
        values = DoubleArray(9)
    }




    companion object {
        /**
         * Runs once when the JVM first initializes mat3d, so Loader.init() has completed before
         * any constructor or helper call in this class.
         */
        init {
            Loader.init()
        }

    }


    // identity matrix
    constructor() : this(1.0)

    /**
     * With copy true, the first nine entries are copied: fewer throws
     * ArrayIndexOutOfBoundsException and extras are ignored. With copy false the array is adopted,
     * so writes through the caller's reference and through this matrix are seen by both.
     */
    constructor(values: DoubleArray, copy:Boolean = true) {
        if (copy){
            alloc()
            set(values)
        } else {
            this.values = values
        }
    }
    /**
     * Indexes the flat array directly; the diagonal entries sit at i*3+i, that is 0, 4 and 8.
     */
    operator fun get(index: Int) : Double = values[index]
    operator fun set(index: Int, value: Double) { values[index] = value }
    // a single value is written to the diagonal, otherwise the array is used as is
    constructor(vararg values: Double) {
        // Example: mat3d(2.0) puts 2.0 at indices 0, 4 and 8 over alloc's zeros. mat3d() arrives
        // here with 1.0 and yields the identity.
        if (values.size==1){
            alloc()
            for(i in 0..<3){
                this.values[i * 3 + i] = values[0]
            }
        } else {
            // The vararg array becomes the storage. Kotlin builds a fresh array for a vararg call,
            // even when spreading with *, so no caller array is shared.
            val length = values.size
            this.values = values
        }
    }
    operator fun unaryMinus() : mat3d {

        // The new array is handed over with copy=false, so the result owns it without a second
        // copy; for example, 2.5 becomes -2.5.
        val res = DoubleArray(9)
        for (i in 0 ..< 9) {
            res[i] = -values[i]
        }
        return mat3d(res, copy = false)
    }
    operator fun unaryPlus() : mat3d {

        // Returns an independent copy, so +m can be changed without affecting m.
        val res = DoubleArray(9)
        for (i in 0 ..< 9) {
            res[i] = values[i]
        }
        return mat3d(res, copy = false)
    }

    fun setIdentity() : mat3d {
        // Clears all nine entries first so no off-diagonal leftovers remain, then writes the
        // diagonal. Returns this for chaining.
        for (i in 0 ..< 9) {
            values[i] = 0.0
        }
        for(i in 0..<3){
            values[i * 3 + i] = 1.0
        }
        return this
    }


    override fun toString() : String {
        // The identity prints as mat3d(1.0,0.0,0.0, 0.0,1.0,0.0, 0.0,0.0,1.0): a comma separates
        // every entry and a space follows every third.
        val sb = StringBuilder("mat3d(")

        for (i in 0 ..< 9) {
            if (i>0) {
                sb.append(',')
                if (i % 3 == 0) {
                    sb.append(' ')
                }
            }
            sb.append("" + values[i])
        }
        sb.append(")")
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        // Only another mat3d can be equal, so a mat3f holding the same numbers is not.
        // DoubleArray.contentEquals compares bit patterns: NaN equals NaN, but 0.0 and -0.0
        // differ.
        if (other is mat3d){
            return values.contentEquals(other.values)
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // Derived from the same contents as equals, so equal matrices hash alike. Since values is
        // mutable, changing a matrix that serves as a hash key changes its hash.
        return 2673 * values.contentHashCode()
    }


    /**
     * Copies exactly the first nine arguments; fewer than nine throws and extra ones are ignored.
     */
    fun setv(vararg other: Double) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i]
        }
    }

    fun set(other:DoubleArray) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i]
        }
    }

    /**
     * Copies the other matrix's contents instead of sharing its array.
     */
    fun set(other:mat3d) =  set(other.values)

    /**
     * Allocates its own array, so the copy and the source stay independent.
     */
    constructor(other:mat3d) {
        alloc()
        set(other)
    }
    private fun setv(vararg other: Float) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:FloatArray) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:mat3f) = set(other.values)

    /**
     * The conversion constructors allocate fresh storage and copy element by element, so the
     * source array is never adopted.
     */
    constructor(other:mat3f) {
        alloc()
        set(other)
    }
    constructor(other: FloatArray) {
        alloc()
        set(other)
    }
    private fun setv(vararg other: Long) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:LongArray) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:mat3l) = set(other.values)

    constructor(other:mat3l) {
        alloc()
        set(other)
    }
    constructor(other: LongArray) {
        alloc()
        set(other)
    }
    private fun setv(vararg other: Int) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:IntArray) {
        for (i in 0 ..< 9) {
            this.values[i] = other[i].toDouble()
        }
    }

    private fun set(other:mat3i) = set(other.values)

    constructor(other:mat3i) {
        alloc()
        set(other)
    }
    constructor(other: IntArray) {
        alloc()
        set(other)
    }


    operator fun plus(other:mat3d) : mat3d {
        // The result starts as the identity only to supply a fresh nine-element output array. The
        // helper receives that array first, then this matrix's array, then other's.
        val result = mat3d()
        mat3dplusmat3d(result.values,this.values,other.values)
        return result
    }
    /**
     * Not marked operator, so m += other on a var compiles to m = m + other, rebinding m to a new
     * matrix. To write into this matrix, call plusAssign or add directly.
     */
    fun plusAssign(other:mat3d) : mat3d {
        mat3dplusmat3dAssign(this.values,other.values)
        return this
    }
    /**
     * Same call as plusAssign.
     */
    fun add(other:mat3d) : mat3d {
        mat3dplusmat3dAssign(this.values,other.values)
        return this
    }
    /**
     * Adds the scalar to all nine entries, not just the diagonal: the identity plus 2.0 gives 3.0
     * on the diagonal and 2.0 elsewhere.
     */
    operator fun plus(scalar:Double) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] += scalar
        }
        return result
    }


    operator fun minus(other:mat3d) : mat3d {
        val result = mat3d()
        mat3dminusmat3d(result.values,this.values,other.values)
        return result
    }
    fun minusAssign(other:mat3d) : mat3d {
        mat3dminusmat3dAssign(this.values,other.values)
        return this
    }
    fun subtract(other:mat3d) : mat3d {
        mat3dminusmat3dAssign(this.values,other.values)
        return this
    }
    /**
     * Element-wise: the identity minus 1.0 gives 0.0 on the diagonal and -1.0 elsewhere.
     */
    operator fun minus(scalar:Double) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] -= scalar
        }
        return result
    }


    operator fun times(other:mat3d) : mat3d {
        val result = mat3d()
        // Matrix products depend on operand order, so this matrix's array must stay before other's
        // in the helper call.
        mat3dtimesmat3d(result.values,this.values,other.values)
        return result
    }
    /**
     * Writes the product into this.values; multiply is the same call.
     */
    fun timesAssign(other:mat3d) : mat3d {
        mat3dtimesmat3dAssign(this.values,other.values)
        return this
    }
    fun multiply(other:mat3d) : mat3d {
        mat3dtimesmat3dAssign(this.values,other.values)
        return this
    }
    /**
     * Scales every entry: the identity times 2.0 has 2.0 on the diagonal, and the zeros stay zero.
     */
    operator fun times(scalar:Double) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] *= scalar
        }
        return result
    }


    /**
     * The mat3f overloads mirror the mat3d ones, passing other.values to mat3f-specific helpers;
     * the result is always a mat3d.
     */
    operator fun plus(other:mat3f) : mat3d {
        val result = mat3d()
        mat3dplusmat3f(result.values,this.values,other.values)
        return result
    }
    fun plusAssign(other:mat3f) : mat3d {
        mat3dplusmat3fAssign(this.values,other.values)
        return this
    }
    fun add(other:mat3f) : mat3d {
        mat3dplusmat3fAssign(this.values,other.values)
        return this
    }
    /**
     * The Float scalar is widened to Double before each addition.
     */
    operator fun plus(scalar:Float) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] += scalar
        }
        return result
    }


    operator fun minus(other:mat3f) : mat3d {
        val result = mat3d()
        mat3dminusmat3f(result.values,this.values,other.values)
        return result
    }
    fun minusAssign(other:mat3f) : mat3d {
        mat3dminusmat3fAssign(this.values,other.values)
        return this
    }
    fun subtract(other:mat3f) : mat3d {
        mat3dminusmat3fAssign(this.values,other.values)
        return this
    }
    operator fun minus(scalar:Float) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] -= scalar
        }
        return result
    }


    operator fun times(other:mat3f) : mat3d {
        val result = mat3d()
        mat3dtimesmat3f(result.values,this.values,other.values)
        return result
    }
    fun timesAssign(other:mat3f) : mat3d {
        mat3dtimesmat3fAssign(this.values,other.values)
        return this
    }
    fun multiply(other:mat3f) : mat3d {
        mat3dtimesmat3fAssign(this.values,other.values)
        return this
    }
    operator fun times(scalar:Float) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] *= scalar
        }
        return result
    }

    /**
     * The mat3l overloads follow the same pattern with mat3l-specific helpers.
     */
    operator fun plus(other:mat3l) : mat3d {
        val result = mat3d()
        mat3dplusmat3l(result.values,this.values,other.values)
        return result
    }
    fun plusAssign(other:mat3l) : mat3d {
        mat3dplusmat3lAssign(this.values,other.values)
        return this
    }
    fun add(other:mat3l) : mat3d {
        mat3dplusmat3lAssign(this.values,other.values)
        return this
    }
    /**
     * Each addition converts the Long to Double, so the rounding beyond 2^53 described above
     * applies.
     */
    operator fun plus(scalar:Long) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] += scalar
        }
        return result
    }


    operator fun minus(other:mat3l) : mat3d {
        val result = mat3d()
        mat3dminusmat3l(result.values,this.values,other.values)
        return result
    }
    fun minusAssign(other:mat3l) : mat3d {
        mat3dminusmat3lAssign(this.values,other.values)
        return this
    }
    fun subtract(other:mat3l) : mat3d {
        mat3dminusmat3lAssign(this.values,other.values)
        return this
    }
    operator fun minus(scalar:Long) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] -= scalar
        }
        return result
    }


    operator fun times(other:mat3l) : mat3d {
        val result = mat3d()
        mat3dtimesmat3l(result.values,this.values,other.values)
        return result
    }
    fun timesAssign(other:mat3l) : mat3d {
        mat3dtimesmat3lAssign(this.values,other.values)
        return this
    }
    fun multiply(other:mat3l) : mat3d {
        mat3dtimesmat3lAssign(this.values,other.values)
        return this
    }
    operator fun times(scalar:Long) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] *= scalar
        }
        return result
    }

    /**
     * The mat3i overloads follow the same pattern; Int scalars convert to Double exactly.
     */
    operator fun plus(other:mat3i) : mat3d {
        val result = mat3d()
        mat3dplusmat3i(result.values,this.values,other.values)
        return result
    }
    fun plusAssign(other:mat3i) : mat3d {
        mat3dplusmat3iAssign(this.values,other.values)
        return this
    }
    fun add(other:mat3i) : mat3d {
        mat3dplusmat3iAssign(this.values,other.values)
        return this
    }
    operator fun plus(scalar:Int) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] += scalar
        }
        return result
    }


    operator fun minus(other:mat3i) : mat3d {
        val result = mat3d()
        mat3dminusmat3i(result.values,this.values,other.values)
        return result
    }
    fun minusAssign(other:mat3i) : mat3d {
        mat3dminusmat3iAssign(this.values,other.values)
        return this
    }
    fun subtract(other:mat3i) : mat3d {
        mat3dminusmat3iAssign(this.values,other.values)
        return this
    }
    operator fun minus(scalar:Int) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] -= scalar
        }
        return result
    }


    operator fun times(other:mat3i) : mat3d {
        val result = mat3d()
        mat3dtimesmat3i(result.values,this.values,other.values)
        return result
    }
    fun timesAssign(other:mat3i) : mat3d {
        mat3dtimesmat3iAssign(this.values,other.values)
        return this
    }
    fun multiply(other:mat3i) : mat3d {
        mat3dtimesmat3iAssign(this.values,other.values)
        return this
    }
    operator fun times(scalar:Int) : mat3d {
        val result = mat3d(this)
        for (i in 0 ..< result.values.size) {
            result.values[i] *= scalar
        }
        return result
    }

    operator fun times(v: vec3d): vec3d {
        // The fresh vec3d result array comes first in the call, followed by the matrix and the
        // vector.
        val result = vec3d()
        mat3dtimesvec3d(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec3f): vec3d {
        val result = vec3d()
        mat3dtimesvec3f(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec3l): vec3d {
        val result = vec3d()
        mat3dtimesvec3l(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec3i): vec3d {
        val result = vec3d()
        mat3dtimesvec3i(result.values, values, v.values);
        return result
    }
    /**
     * Multiplying by a 2D vector returns a vec2d, while the whole nine-element matrix array is
     * still passed to the helper.
     */
    operator fun times(v: vec2d): vec2d {
        val result = vec2d()
        mat3dtimesvec2d(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec2f): vec2d {
        val result = vec2d()
        mat3dtimesvec2f(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec2l): vec2d {
        val result = vec2d()
        mat3dtimesvec2l(result.values, values, v.values);
        return result
    }
    operator fun times(v: vec2i): vec2d {
        val result = vec2d()
        mat3dtimesvec2i(result.values, values, v.values);
        return result
    }
    @JvmOverloads
    fun mapRect(target: vec4d, source: vec4d, fitMode: FitMode, gravityX:FitGravity = FitGravity.MID, gravityY:FitGravity = FitGravity.MID) : mat3d {
        mapRect(values, target.values, source.values, fitMode.ordinal, gravityX.ordinal, gravityY.ordinal)
        return this
    }

    /**
     * Only the x and y of factors and pivot are passed. The pivot defaults to vec2d(0.0).
     */
    @JvmOverloads
    fun scale(factors: vec2d, pivot: vec2d = vec2d(0.0)) : mat3d {
        Nscale(values, factors.x, factors.y, pivot.x, pivot.y)
        return this
    }

    @JvmOverloads
    fun rotate(deg: Double, pivot: vec2d = vec2d(0.0)) : mat3d {
        // Converts degrees to radians before the call: 90 becomes π/2 ≈ 1.5708 and 180 becomes π.
        Nrotate(values, deg * Math.PI / 180, pivot.x, pivot.y)
        return this
    }

    /**
     * Passes the offset's x and y with this matrix's array and returns this for chaining.
     */
    fun translate(offset: vec2d) : mat3d {
        Ntranslate(values, offset.x, offset.y)
        return this
    }

    /**
     * Returns a new matrix wrapping the helper's array without copying, rather than this. A null
     * array from the helper yields null, which callers must handle.
     */
    fun invert() : mat3d? {
        val res = mat3dinvert(values);
        if (res != null) {
            return mat3d(res, copy = false)
        }
        return null
    }


}
