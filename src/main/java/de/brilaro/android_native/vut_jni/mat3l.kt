/*
 * Holds a 3x3 matrix of Long values in a nine-element array and offers construction, copying,
 * comparison, printing and arithmetic on it. Constructors either copy data from arrays or matrices
 * of other element types, converting each element with toLong, or adopt a caller's LongArray
 * directly, so later writes on either side are shared. Arithmetic with another matrix or a vector
 * makes a fresh result object and passes the raw arrays to external functions. The Assign, add,
 * subtract and multiply forms hand this matrix's own array to those functions and return this for
 * chaining. Scalar arithmetic runs in Kotlin on a converted copy.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

@Suppress("unused")
class mat3l{
    /**
     * Nine elements, with the diagonal at indices 0, 4 and 8 (i * 3 + i). Every constructor
     * assigns it, either by alloc or by taking a caller's array.
     */
    lateinit var values:LongArray

    // Identity matrix
    constructor() : this(1L)
    /**
     * The companion is created when mat3l is first initialized, so Loader.init() runs once, before
     * any mat3l instance exists.
     */
    companion object{
        init {
            Loader.init()
        }
    }

    /**
     * With copy true, a new array is allocated and the first nine elements are copied. With copy
     * false, the given array becomes the backing store, so changes through either reference show
     * up in both.
     */
    constructor(values:LongArray,copy:Boolean = true){
        if(copy){
            alloc()
            set(values)
        }else{
            this.values = values
        }
    }
    /**
     * A single value fills the diagonal and leaves the rest zero: mat3l(5L) gives 5 at indices 0,
     * 4 and 8. The no-argument constructor reaches this path with 1L to build the identity. Any
     * other count of values is taken as the backing array as is.
     */
    constructor(vararg values:Long){
        if(values.size == 1){
            alloc()
            for(i in 0..2){
                this.values[i * 3 + i] = values[0]
            }
        }else{
            this.values = values
        }
    }

    /**
     * Reads and writes use a flat index from 0 to 8 into values.
     */
    operator fun get(index:Int):Long{return values[index]}
    operator fun set(index:Int,value:Long){values[index] = value}
    /**
     * The result array is freshly made, so it is wrapped without a second copy. Negating
     * Long.MIN_VALUE overflows back to Long.MIN_VALUE.
     */
    operator fun unaryMinus():mat3l{
        val result = LongArray(9)
        for(i in 0 until 9){
            result[i] = -values[i]
        }
        return mat3l(result, false)
    }
    /**
     * Returns an independent copy, not this, so later changes to either matrix do not affect the
     * other.
     */
    operator fun unaryPlus():mat3l{
        val result = LongArray(9)
        for(i in 0 until 9){
            result[i] = values[i]
        }
        return mat3l(result, false)
    }
    private fun alloc(){
        values = LongArray(9)
    }
    /**
     * Zeroes all nine entries before setting the diagonal, so earlier contents never leak through.
     * Returns this for chaining.
     */
    fun setIdentity():mat3l{
        for(i in 0 until 9){values[i] = 0}
        for(i in 0..2){values[i * 3 + i] = 1}
        return this
    }
    /**
     * Compares element contents. Null or any object that is not a mat3l gives false.
     */
    override operator fun equals(other:Any?):Boolean{
        return (other as? mat3l)?.let{Arrays.equals(values,it.values)} == true
    }
    /**
     * Scaling the content hash by a constant keeps it consistent with equals: equal arrays give
     * equal hashes.
     */
    override fun hashCode():Int{
        return 2673 * Arrays.hashCode(values)
    }
    /**
     * Entries are separated by commas, with an extra space after every third one. The identity
     * prints as mat3l(1,0,0, 0,1,0, 0,0,1).
     */
    override fun toString():String{
        val builder = StringBuilder()
        builder.append("mat3l(")
        for(i in 0 until 9){
            if(i > 0){
                builder.append(',')
                if(i % 3 == 0){
                    builder.append(' ')
                }
            }
            builder.append("${values[i]}")
        }
        builder.append(")")
        return builder.toString()
    }

    /**
     * Float.toLong rounds toward zero, so 2.9f becomes 2 and -2.9f becomes -2. NaN becomes 0, and
     * out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    private fun setv(vararg other:Float){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:FloatArray){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:mat3f):Unit = set(other.values)
    /**
     * Copies and truncates the other matrix's values into a new array, so the two matrices share
     * no storage.
     */
    constructor(other:mat3f){
        alloc()
        set(other)
    }
    constructor(other:FloatArray){
        alloc()
        set(other)
    }
    /**
     * Double values convert the same way as floats: truncated toward zero, NaN to 0, and
     * out-of-range values clamped.
     */
    private fun setv(vararg other:Double){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:DoubleArray){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:mat3d):Unit = set(other.values)
    constructor(other:mat3d){
        alloc()
        set(other)
    }
    constructor(other:DoubleArray){
        alloc()
        set(other)
    }
    /**
     * Needs at least nine arguments; fewer throw ArrayIndexOutOfBoundsException. Extra arguments
     * are ignored.
     */
    fun setv(vararg other:Long){
        for(i in 0 until 9){values[i] = other[i]}
    }
    /**
     * Copies exactly the first nine elements into the existing array. A shorter source throws, and
     * a longer one has its tail ignored.
     */
    fun set(other:LongArray){
        for(i in 0 until 9){values[i] = other[i]}
    }
    /**
     * Copies element by element rather than sharing the other matrix's array.
     */
    fun set(other:mat3l):Unit = set(other.values)
    constructor(other:mat3l){
        alloc()
        set(other)
    }
    /**
     * Int to Long widening is exact, so no value is lost here.
     */
    private fun setv(vararg other:Int){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:IntArray){
        for(i in 0 until 9){values[i] = other[i].toLong()}
    }
    private fun set(other:mat3i):Unit = set(other.values)
    constructor(other:mat3i){
        alloc()
        set(other)
    }
    constructor(other:IntArray){
        alloc()
        set(other)
    }
    /**
     * The result starts as a new mat3d. The external function receives the result array first,
     * then this matrix's array, then the other's.
     */
    operator fun plus(other:mat3d):mat3d{
        val result = mat3d()
        mat3lplusmat3d(result.values,values,other.values)
        return result
    }
    /**
     * An ordinary named function, not an operator. It makes the same call as add and returns this,
     * so calls can be chained.
     */
    fun plusAssign(other:mat3d):mat3l{
        mat3lplusmat3dAssign(values,other.values)
        return this
    }
    infix fun add(other:mat3d):mat3l{
        mat3lplusmat3dAssign(values,other.values)
        return this
    }
    /**
     * Builds a mat3d from this matrix, then adds the scalar to each of its nine elements. This
     * matrix itself is left unchanged.
     */
    operator fun plus(scalar:Double):mat3d{
        val result = mat3d(this)
        for(i in result.values.indices){
            result.values[i] += scalar
        }
        return result
    }
    operator fun minus(other:mat3d):mat3d{
        val result = mat3d()
        mat3lminusmat3d(result.values,values,other.values)
        return result
    }
    fun minusAssign(other:mat3d):mat3l{
        mat3lminusmat3dAssign(values,other.values)
        return this
    }
    infix fun subtract(other:mat3d):mat3l{
        mat3lminusmat3dAssign(values,other.values)
        return this
    }
    operator fun minus(scalar:Double):mat3d{
        val result = mat3d(this)
        for(i in result.values.indices){
            result.values[i] -= scalar
        }
        return result
    }
    operator fun times(other:mat3d):mat3d{
        val result = mat3d()
        mat3ltimesmat3d(result.values,values,other.values)
        return result
    }
    fun timesAssign(other:mat3d):mat3l{
        mat3ltimesmat3dAssign(values,other.values)
        return this
    }
    infix fun multiply(other:mat3d):mat3l{
        mat3ltimesmat3dAssign(values,other.values)
        return this
    }
    operator fun times(scalar:Double):mat3d{
        val result = mat3d(this)
        for(i in result.values.indices){
            result.values[i] *= scalar
        }
        return result
    }
    /**
     * Same pattern as the mat3d overloads, but the result is a new mat3f.
     */
    operator fun plus(other:mat3f):mat3f{
        val result = mat3f()
        mat3lplusmat3f(result.values,values,other.values)
        return result
    }
    fun plusAssign(other:mat3f):mat3l{
        mat3lplusmat3fAssign(values,other.values)
        return this
    }
    infix fun add(other:mat3f):mat3l{
        mat3lplusmat3fAssign(values,other.values)
        return this
    }
    operator fun plus(scalar:Float):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] += scalar
        }
        return result
    }
    operator fun minus(other:mat3f):mat3f{
        val result = mat3f()
        mat3lminusmat3f(result.values,values,other.values)
        return result
    }
    fun minusAssign(other:mat3f):mat3l{
        mat3lminusmat3fAssign(values,other.values)
        return this
    }
    infix fun subtract(other:mat3f):mat3l{
        mat3lminusmat3fAssign(values,other.values)
        return this
    }
    operator fun minus(scalar:Float):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] -= scalar
        }
        return result
    }
    operator fun times(other:mat3f):mat3f{
        val result = mat3f()
        mat3ltimesmat3f(result.values,values,other.values)
        return result
    }
    fun timesAssign(other:mat3f):mat3l{
        mat3ltimesmat3fAssign(values,other.values)
        return this
    }
    infix fun multiply(other:mat3f):mat3l{
        mat3ltimesmat3fAssign(values,other.values)
        return this
    }
    operator fun times(scalar:Float):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] *= scalar
        }
        return result
    }
    /**
     * Adding two mat3l matrices yields a mat3f, not a mat3l. In contrast, the Assign and infix
     * forms below update this mat3l in place.
     */
    operator fun plus(other:mat3l):mat3f{
        val result = mat3f()
        mat3lplusmat3l(result.values,values,other.values)
        return result
    }
    fun plusAssign(other:mat3l):mat3l{
        mat3lplusmat3lAssign(values,other.values)
        return this
    }
    infix fun add(other:mat3l):mat3l{
        mat3lplusmat3lAssign(values,other.values)
        return this
    }
    /**
     * The scalar is applied element by element to a mat3f built from this matrix.
     */
    operator fun plus(scalar:Long):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] += scalar
        }
        return result
    }
    operator fun minus(other:mat3l):mat3f{
        val result = mat3f()
        mat3lminusmat3l(result.values,values,other.values)
        return result
    }
    fun minusAssign(other:mat3l):mat3l{
        mat3lminusmat3lAssign(values,other.values)
        return this
    }
    infix fun subtract(other:mat3l):mat3l{
        mat3lminusmat3lAssign(values,other.values)
        return this
    }
    operator fun minus(scalar:Long):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] -= scalar
        }
        return result
    }
    /**
     * The product of two mat3l matrices is also returned as a new mat3f.
     */
    operator fun times(other:mat3l):mat3f{
        val result = mat3f()
        mat3ltimesmat3l(result.values,values,other.values)
        return result
    }
    fun timesAssign(other:mat3l):mat3l{
        mat3ltimesmat3lAssign(values,other.values)
        return this
    }
    infix fun multiply(other:mat3l):mat3l{
        mat3ltimesmat3lAssign(values,other.values)
        return this
    }
    operator fun times(scalar:Long):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] *= scalar
        }
        return result
    }
    /**
     * Matrices of type mat3i follow the same split: binary operators return a new mat3f, while the
     * Assign and infix forms pass this matrix's array and return this.
     */
    operator fun plus(other:mat3i):mat3f{
        val result = mat3f()
        mat3lplusmat3i(result.values,values,other.values)
        return result
    }
    fun plusAssign(other:mat3i):mat3l{
        mat3lplusmat3iAssign(values,other.values)
        return this
    }
    infix fun add(other:mat3i):mat3l{
        mat3lplusmat3iAssign(values,other.values)
        return this
    }
    operator fun plus(scalar:Int):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] += scalar
        }
        return result
    }
    operator fun minus(other:mat3i):mat3f{
        val result = mat3f()
        mat3lminusmat3i(result.values,values,other.values)
        return result
    }
    fun minusAssign(other:mat3i):mat3l{
        mat3lminusmat3iAssign(values,other.values)
        return this
    }
    infix fun subtract(other:mat3i):mat3l{
        mat3lminusmat3iAssign(values,other.values)
        return this
    }
    operator fun minus(scalar:Int):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] -= scalar
        }
        return result
    }
    operator fun times(other:mat3i):mat3f{
        val result = mat3f()
        mat3ltimesmat3i(result.values,values,other.values)
        return result
    }
    fun timesAssign(other:mat3i):mat3l{
        mat3ltimesmat3iAssign(values,other.values)
        return this
    }
    infix fun multiply(other:mat3i):mat3l{
        mat3ltimesmat3iAssign(values,other.values)
        return this
    }
    operator fun times(scalar:Int):mat3f{
        val result = mat3f(this)
        for(i in result.values.indices){
            result.values[i] *= scalar
        }
        return result
    }
    /**
     * Each vector product makes a new vector of the result type. The external function receives
     * the result array first, then this matrix's array, then the vector's.
     */
    operator fun times(v:vec3d):vec3d{
        val result = vec3d()
        mat3ltimesvec3d(result.values,values,v.values)
        return result
    }
    operator fun times(v:vec3f):vec3f{
        val result = vec3f()
        mat3ltimesvec3f(result.values,values,v.values)
        return result
    }
    operator fun times(v:vec3l):vec3l{
        val result = vec3l()
        mat3ltimesvec3l(result.values,values,v.values)
        return result
    }
    /**
     * A mat3l times a vec3i gives a vec3l result rather than a vec3i.
     */
    operator fun times(v:vec3i):vec3l{
        val result = vec3l()
        mat3ltimesvec3i(result.values,values,v.values)
        return result
    }
    /**
     * Vectors with two elements are also accepted by this 3x3 matrix, each going to its own
     * external function.
     */
    operator fun times(v:vec2d):vec2d{
        val result = vec2d()
        mat3ltimesvec2d(result.values,values,v.values)
        return result
    }
    operator fun times(v:vec2f):vec2f{
        val result = vec2f()
        mat3ltimesvec2f(result.values,values,v.values)
        return result
    }
    operator fun times(v:vec2l):vec2l{
        val result = vec2l()
        mat3ltimesvec2l(result.values,values,v.values)
        return result
    }
    /**
     * As with vec3i, a vec2i operand yields a vec2l result.
     */
    operator fun times(v:vec2i):vec2l{
        val result = vec2l()
        mat3ltimesvec2i(result.values,values,v.values)
        return result
    }


}
