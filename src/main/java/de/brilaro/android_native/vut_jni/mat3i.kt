/*
 * Stores a 3×3 integer matrix as nine Ints in `values` and provides the arithmetic for it.
 * Constructors either copy entries, converting from Float, Double or Long sources, or adopt a
 * given array as the storage itself. Arithmetic with mat3d, mat3f and mat3l operands returns a
 * matrix of the operand's type, and so does any arithmetic with a scalar. Matrix and vector
 * operations pass the output array first, then this matrix's array, then the operand's array to
 * top-level functions. The Assign variants write into this matrix's own `values`.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

class mat3i{

    companion object {
        init {
            // Runs from the companion's initializer when the class is initialized, so it has run
            // before any instance or native-backed operation here exists.
            Loader.init()
        }
    }

    /**
     * Holds nine entries; every constructor assigns it, directly or through alloc(), before
     * anything else reads it.
     */
    lateinit var values: IntArray

    private fun alloc() {
        values = IntArray(9)
    }

    // identity matrix
    constructor() : this(1)

    /**
     * With copy=true the first nine entries are copied, and a shorter array throws; with
     * copy=false the caller's array becomes the storage, so later writes through either reference
     * are seen by both.
     */
    constructor(values: IntArray, copy: Boolean = true){
        if(copy){
            alloc()
            set(values)
        }else{
            this.values = values
        }
    }

    constructor(vararg values: Int){
        // A single argument fills only the diagonal, indices 0, 4 and 8: mat3i(5) gives diagonal 5
        // and zeros elsewhere, which is how the no-argument constructor makes the identity.
        if (values.size == 1) {
            alloc()
            for (i in 0 until 3)
                this.values[i * 3 + i] = values[0]
        } else {
            // Any other argument count adopts the vararg array itself as storage, without checking
            // its length.
            this.values = values
        }
    }

    operator fun unaryMinus(): mat3i {
        // Negation wraps on overflow, so an entry of Int.MIN_VALUE stays Int.MIN_VALUE.
        val result = IntArray(9)
        for (i in 0 until 9) {
            result[i] = -values[i]
        }
        // Passes copy=false because the fresh array is owned by no one else.
        return mat3i(result, false)
    }

    operator fun unaryPlus(): mat3i {
        // Unary plus returns an independent copy, not this instance.
        val result = IntArray(9)
        for (i in 0 until 9) {
            result[i] = values[i]
        }
        return mat3i(result, false)
    }

    /**
     * Modifies this matrix in place and returns it so calls can be chained.
     */
    fun setIdentity(): mat3i{
        // faster to iterate on native side?
        for (i in 0 until 9) {
            values[i] = 0
        }
        for (i in 0 until 3)
            values[i * 3 + i] = 1
        return this
    }

    /**
     * Index is flat, 0 to 8; anything outside throws from the array access.
     */
    fun get(index: Int): Int{
        return values[index]
    }

    operator fun set(index: Int, value: Int){
        values[index]=value
    }

    /**
     * Separates entries with commas and adds a space after every third, e.g. the identity prints
     * as mat3i(1,0,0, 0,1,0, 0,0,1).
     */
    override fun toString(): String {
        var builder = StringBuilder("mat3i(")
        for (i in 0 until 9) {
            if (i > 0) {
              builder.append(',')
              if(i %3 == 0){
                  builder.append(' ')
              }
            }
            builder.append("" + values[i])
        }
        builder.append(")")
        return builder.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other is mat3i) {
            // Compares contents, not identity, so two instances with equal entries are equal even
            // when their arrays differ.
            return Arrays.equals(values, other.values)
        }
        return false
    }

    override fun hashCode(): Int {
        // Derived from the array's content hash, so equal matrices always get equal hash codes.
        return 2673 * Arrays.hashCode(values)
    }

    private fun setv(vararg other: Float){
        for (i in 0 until 9) {
            // Float-to-Int conversion rounds toward zero: 2.9f becomes 2 and -2.9f becomes -2; NaN
            // becomes 0 and out-of-range values saturate to Int.MIN_VALUE or Int.MAX_VALUE.
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: FloatArray){
        for (i in 0 until 9) {
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: mat3f){
        set(other.values)
    }

    constructor(other: mat3f){
        alloc()
        set(other)
    }

    constructor(other: FloatArray){
        alloc()
        set(other)
    }

    private fun setv(vararg other: Double){
        for (i in 0 until 9) {
            // Double conversion follows the same rules as Float: truncation toward zero, NaN to 0,
            // saturation at the Int limits.
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: DoubleArray){
        for (i in 0 until 9) {
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: mat3d){
        set(other.values)
    }

    constructor(other: mat3d){
        alloc()
        set(other)
    }

    constructor(other: DoubleArray){
        alloc()
        set(other)
    }

    private fun setv(vararg other: Long){
        for (i in 0 until 9) {
            // Long-to-Int keeps only the low 32 bits, so 4294967297L becomes 1 and large values
            // can change sign.
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: LongArray){
        for (i in 0 until 9) {
            this.values[i] = other[i].toInt()
        }
    }

    private fun set(other: mat3l){
        set(other.values)
    }

    constructor(other: mat3l){
        alloc()
        set(other)
    }

    constructor(other: LongArray){
        alloc()
        set(other)
    }

    fun setv(vararg other: Int){
        for (i in 0 until 9) {
            this.values[i] = other[i]
        }
    }

    /**
     * Copies only the first nine entries; a shorter array throws partway through and leaves
     * earlier entries already overwritten.
     */
    fun set(other: IntArray){
        for (i in 0 until 9) {
            this.values[i] = other[i]
        }
    }

    fun set(other: mat3i){
        set(other.values)
    }

    /**
     * Always allocates a new array, so the copy shares no storage with the source.
     */
    constructor(other: mat3i){
        alloc()
        set(other)
    }

    /* mat3d */
    operator fun plus(other: mat3d): mat3d {
       // The new mat3d serves only as the output buffer that the native sum writes into; neither
       // operand is changed.
       val result = mat3d()
        mat3iplusmat3d(result.values,values,other.values)
        return result
    }

    /**
     * Not declared operator, so `+=` does not reach it; it is called by name and returns this
     * after the sum is stored into this matrix's Int entries.
     */
    fun plusAssign(other: mat3d): mat3i {
        mat3iplusmat3dAssign(values,other.values)
        return this
    }

    /**
     * Same call as plusAssign and likewise returns this, so calls can be chained.
     */
    fun add(other: mat3d): mat3i {
        mat3iplusmat3dAssign(values, other.values)
        return this
    }

    operator fun plus(scalar: Double): mat3d {
        // Converts this matrix into a mat3d first, then adds the scalar to every entry of that
        // result, leaving this matrix untouched.
        val result = mat3d(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] + scalar
        }
        return result
    }

    operator fun minus(other: mat3d): mat3d {
       val result = mat3d()
        mat3iminusmat3d(result.values,values,other.values)
        return result
    }

    fun minusAssign(other: mat3d): mat3i {
        mat3iminusmat3dAssign(values,other.values)
        return this
    }

    fun subtract(other: mat3d): mat3i {
        mat3iminusmat3dAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Double): mat3d {
        // Subtracts the scalar from each converted entry; the result is a mat3d, never a mat3i.
        val result = mat3d(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] - scalar
        }
        return result
    }

    operator fun times(other: mat3d): mat3d {
       val result = mat3d()
        // Output, left and right arrays follow the same order as in plus, so this matrix is the
        // left factor.
        mat3itimesmat3d(result.values,values,other.values)
        return result
    }

    fun timesAssign(other: mat3d): mat3i {
        // The product is written into this matrix's own array, so this instance changes.
        mat3itimesmat3dAssign(values,other.values)
        return this
    }

    fun multiply(other: mat3d): mat3i {
        mat3itimesmat3dAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Double): mat3d {
        val result = mat3d(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] * scalar
        }
        return result
    }

    /* mat3f */
    operator fun plus(other: mat3f): mat3f {
       val result = mat3f()
        mat3iplusmat3f(result.values,values,other.values)
        return result
    }

    fun plusAssign(other: mat3f): mat3i {
        mat3iplusmat3fAssign(values,other.values)
        return this
    }

    fun add(other: mat3f): mat3i {
        mat3iplusmat3fAssign(values, other.values)
        return this
    }

    operator fun plus(scalar: Float): mat3f {
        // Works like the Double version, but in Float precision, with a mat3f result.
        val result = mat3f(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] + scalar
        }
        return result
    }

    operator fun minus(other: mat3f): mat3f {
       val result = mat3f()
        mat3iminusmat3f(result.values,values,other.values)
        return result
    }

    fun minusAssign(other: mat3f): mat3i {
        mat3iminusmat3fAssign(values,other.values)
        return this
    }

    fun subtract(other: mat3f): mat3i {
        mat3iminusmat3fAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Float): mat3f {
        val result = mat3f(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] - scalar
        }
        return result
    }

    operator fun times(other: mat3f): mat3f {
       val result = mat3f()
        // This matrix is the left factor; the mat3f result receives the product.
        mat3itimesmat3f(result.values,values,other.values)
        return result
    }

    fun timesAssign(other: mat3f): mat3i {
        mat3itimesmat3fAssign(values,other.values)
        return this
    }

    fun multiply(other: mat3f): mat3i {
        mat3itimesmat3fAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Float): mat3f {
        val result = mat3f(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] * scalar
        }
        return result
    }

    /* mat3l */
    operator fun plus(other: mat3l): mat3l {
       val result = mat3l()
        mat3iplusmat3l(result.values,values,other.values)
        return result
    }

    fun plusAssign(other: mat3l): mat3i {
        mat3iplusmat3lAssign(values,other.values)
        return this
    }

    fun add(other: mat3l): mat3i {
        mat3iplusmat3lAssign(values, other.values)
        return this
    }

    operator fun plus(scalar: Long): mat3l {
        // Scalar addition happens in Long after conversion, so entries cannot overflow at Int
        // width here.
        val result = mat3l(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] + scalar
        }
        return result
    }

    operator fun minus(other: mat3l): mat3l {
       val result = mat3l()
        mat3iminusmat3l(result.values,values,other.values)
        return result
    }

    fun minusAssign(other: mat3l): mat3i {
        mat3iminusmat3lAssign(values,other.values)
        return this
    }

    fun subtract(other: mat3l): mat3i {
        mat3iminusmat3lAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Long): mat3l {
        val result = mat3l(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] - scalar
        }
        return result
    }

    operator fun times(other: mat3l): mat3l {
       val result = mat3l()
        // This matrix is the left factor; the mat3l result receives the product.
        mat3itimesmat3l(result.values,values,other.values)
        return result
    }

    fun timesAssign(other: mat3l): mat3i {
        mat3itimesmat3lAssign(values,other.values)
        return this
    }

    fun multiply(other: mat3l): mat3i {
        mat3itimesmat3lAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Long): mat3l {
        // Multiplies each Long entry by the scalar; the result is a mat3l.
        val result = mat3l(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] * scalar
        }
        return result
    }

    /* mat3i */
    operator fun plus(other: mat3i): mat3i {
       // mat3i() starts as the identity, but it is only the output buffer for the native sum.
       val result = mat3i()
        mat3iplusmat3i(result.values,values,other.values)
        return result
    }

    fun plusAssign(other: mat3i): mat3i {
        mat3iplusmat3iAssign(values,other.values)
        return this
    }

    fun add(other: mat3i): mat3i {
        mat3iplusmat3iAssign(values, other.values)
        return this
    }

    operator fun plus(scalar: Int): mat3i {
        // Works on a copy in Int arithmetic, so overflow wraps: an entry of Int.MAX_VALUE plus 1
        // becomes Int.MIN_VALUE.
        val result = mat3i(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] + scalar
        }
        return result
    }

    operator fun minus(other: mat3i): mat3i {
       val result = mat3i()
        mat3iminusmat3i(result.values,values,other.values)
        return result
    }

    fun minusAssign(other: mat3i): mat3i {
        mat3iminusmat3iAssign(values,other.values)
        return this
    }

    fun subtract(other: mat3i): mat3i {
        mat3iminusmat3iAssign(values, other.values)
        return this
    }

    operator fun minus(scalar: Int): mat3i {
        val result = mat3i(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] - scalar
        }
        return result
    }

    operator fun times(other: mat3i): mat3i {
       val result = mat3i()
        // The result starts as the identity and receives the product with this matrix as the left
        // factor; neither operand is modified.
        mat3itimesmat3i(result.values,values,other.values)
        return result
    }

    fun timesAssign(other: mat3i): mat3i {
        // Writes the product into this matrix's array, so any other reference to that array sees
        // the change too.
        mat3itimesmat3iAssign(values,other.values)
        return this
    }

    fun multiply(other: mat3i): mat3i {
        mat3itimesmat3iAssign(values, other.values)
        return this
    }

    operator fun times(scalar: Int): mat3i {
        // Multiplies each entry of an independent copy in Int arithmetic, where overflow wraps.
        val result = mat3i(this)
        for (i in 0 until result.values.size) {
            result.values[i] = result.values[i] * scalar
        }
        return result
    }

    /* vec3 or vec2 */
    operator fun times(v: vec3d): vec3d{
        val r = vec3d()
        // The new vector only receives the product; the matrix array is passed before the input
        // vector's array.
        mat3itimesvec3d(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec3f): vec3f{
        val r = vec3f()
        mat3itimesvec3f(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec3l): vec3l{
        val r = vec3l()
        mat3itimesvec3l(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec3i): vec3i{
        val r = vec3i()
        // Same argument order as the other vector products, with a vec3i output.
        mat3itimesvec3i(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec2d): vec2d{
        val r = vec2d()
        // A two-component vector is still multiplied by this three-by-three matrix; the native
        // function handles that pairing, and the output goes to a new vec2d.
        mat3itimesvec2d(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec2f): vec2f{
        val r = vec2f()
        mat3itimesvec2f(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec2l): vec2l{
        val r = vec2l()
        mat3itimesvec2l(r.values,values,v.values)
       return r
    }

    operator fun times(v: vec2i): vec2i{
        val r = vec2i()
        // A new vec2i receives the product; this matrix and the input vector are left unchanged.
        mat3itimesvec2i(r.values,values,v.values)
       return r
    }




















}
