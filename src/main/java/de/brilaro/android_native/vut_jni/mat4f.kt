/*
 * Holds a 4x4 float matrix as a flat 16-entry array and supports arithmetic with double, float,
 * long and int matrices, with scalars, and with 3- and 4-component vectors. Matrix-with-matrix,
 * matrix-with-vector and inverse work goes to free functions that take raw arrays: the result
 * array comes first, then the operands. Scalar operations, copies and conversions are plain loops
 * in this class. Each binary operator builds a new result, while the Assign, add, subtract and
 * multiply variants pass this instance's own array and return this so calls can be chained. A
 * result is double-typed only when a double operand is involved.
 */
package de.brilaro.android_native.vut_jni

class mat4f{
    /**
     * Flat store of 16 entries, where entry i*4+i is on the diagonal. When built with copy=false,
     * this matrix shares the caller's array, so a write on either side shows up on the other.
     */
    lateinit var values:FloatArray

    companion object{
        /**
         * Runs once when the class is initialized, before any instance or helper call in this
         * class can happen.
         */
        init {
            Loader.init()
        }
    }

    /**
     * A new FloatArray is zero-filled, so every constructor that calls this starts from all zeros
     * before it writes its entries.
     */
    private fun alloc(){
        values = FloatArray(4*4)
    }

    /**
     * Delegates to the single-value vararg constructor, so the no-argument matrix is the identity:
     * entries 0, 5, 10 and 15 are 1 and the rest are 0.
     */
    constructor() : this(1f)

    /**
     * With copy=true the first 16 entries are copied into a private array, so a shorter array
     * throws and extra entries are ignored. With copy=false the array is adopted as is, without a
     * length check.
     */
    constructor(values: FloatArray, copy:Boolean=true){
        if(copy){
            alloc()
            set(values)
        }else{
            this.values = values;
        }
    }

    // a single value fills the diagonal, otherwise the array is taken as is
    constructor(vararg values: Float){
        // With one value, for example mat4f(2f), entries 0, 5, 10 and 15 become 2 and the others
        // keep the 0 from alloc. Any other count is kept as the store, so callers must pass
        // exactly 16 values because later loops index 0 to 15.
        if(values.size == 1){
            alloc()
            for(i in 0 until 4){
                this.values[i * 4 + i] = values[0]
            }
        }else{
            this.values = values
        }
    }

    operator fun unaryMinus(): mat4f {
        // The result array is new, so it can be wrapped without a second copy.
        val result = FloatArray(4*4)
        for(i in 0 until 4*4) {
            result[i] = -this.values[i]
        }
        return mat4f(result, false)
    }

    /**
     * Returns an independent copy, so writes to the result never reach this matrix.
     */
    operator fun unaryPlus(): mat4f {
        val result = FloatArray(4*4)
        for(i in 0 until 4*4){
            result[i] = this.values[i]
        }
        return mat4f(result, false)
    }

    fun setIdentity():mat4f{
        // Clearing every entry first means old off-diagonal values do not survive.
        for(i in 0 until 4*4){
            this.values[i] = 0f
        }
        for(i in 0 until 4){
            this.values[i * 4 + i] = 1.0f
        }
        return this
    }
    /**
     * Flat index from 0 to 15, checked only by the array access.
     */
    operator fun get(index:Int):Float{
        return values[index]
    }
    operator fun set(index:Int, value:Float){
        values[index] = value
    }

    override fun toString(): String {
        val buffer = StringBuilder()
        buffer.append("mat4f(")
        for(i in 0 until 4*4){
            if(i > 0) {
                buffer.append(',')
                // Adds a space after every fourth entry, so the identity prints as
                // mat4f(1.0,0.0,0.0,0.0, 0.0,1.0,0.0,0.0, ...).
                if(i % 4 == 0)buffer.append(' ')
            }
            buffer.append("${values[i]}")
        }
        buffer.append(")")
        return buffer.toString()
    }

    /**
     * Only another mat4f can be equal; a mat4d with the same numbers is not. Float array content
     * comparison on the JVM treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    override fun equals(other: Any?): Boolean {
        val other:mat4f? = other as? mat4f
        if(other != null){
            return values.contentEquals(other.values)
        }
        return false
    }

    /**
     * Built from the same content that equals compares, so equal matrices always get equal hashes.
     */
    override fun hashCode(): Int {
        return values.contentHashCode() * 2673
    }

    /**
     * Reads exactly the first 16 arguments, so fewer throws and extra ones are ignored.
     */
    fun setv(vararg other: Float){
        for(i in 0 until 4*4){
            values[i] = other[i]
        }
    }

    fun set(other: FloatArray){
        for(i in 0 until 4*4){
            values[i] = other[i]
        }
    }
    /**
     * Copies the entries of other element by element, so this matrix keeps its own array and does
     * not share with other.
     */
    fun set(other: mat4f){
        set(other.values)
    }

    /**
     * Deep copy: a fresh zeroed array, then the entries of other.
     */
    constructor(other: mat4f){
        alloc()
        set(other)
    }


    /**
     * Each double is rounded to the nearest float, so digits beyond float precision are lost.
     */
    private fun setv(vararg other: Double){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: DoubleArray){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }
    private fun set(other: mat4d){
        set(other.values)
    }



    constructor(other: mat4d){
        alloc()
        set(other)
    }
    constructor(other: DoubleArray){
        alloc()
        set(other)
    }
    /**
     * Longs above 2^24 may not round-trip; for example, 16777217 becomes 16777216f.
     */
    private fun setv(vararg other: Long){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: LongArray){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }
    private fun set(other: mat4l){
        set(other.values)
    }



    constructor(other: mat4l){
        alloc()
        set(other)
    }
    constructor(other: LongArray){
        alloc()
        set(other)
    }
    /**
     * Ints above 2^24 lose precision in the same way the long conversion does.
     */
    private fun setv(vararg other: Int){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }

    private fun set(other: IntArray){
        for(i in 0 until 4*4){
            values[i] = other[i].toFloat()
        }
    }
    private fun set(other: mat4i){
        set(other.values)
    }



    constructor(other: mat4i){
        alloc()
        set(other)
    }
    constructor(other: IntArray){
        alloc()
        set(other)
    }

    /**
     * Adding a double matrix widens the result to mat4d, which is passed to the helper as the
     * destination array.
     */
    operator fun plus(other: mat4d): mat4d{
        val result = mat4d()
        mat4fplusmat4d(result.values, values, other.values)
        return result
    }

    /**
     * Not marked operator, so it is reached only by an explicit call. It passes this instance's
     * array as the first argument and returns this.
     */
    fun plusAssign(other: mat4d): mat4f {
        mat4fplusmat4dAssign(values, other.values)
        return this
    }

    /**
     * Same helper call as plusAssign, under a second name.
     */
    fun add(other: mat4d): mat4f {
        mat4fplusmat4dAssign(values, other.values)
        return this
    }
    /**
     * Copies this into a mat4d first, then adds the scalar to all 16 entries, not only the
     * diagonal. For example, identity plus 0.5 gives 1.5 on the diagonal and 0.5 everywhere else.
     */
    operator fun plus(other: Double): mat4d{
        val result = mat4d(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]+other;
        }
        return result
    }

    operator fun minus(other: mat4d): mat4d{
        val result = mat4d()
        mat4fminusmat4d(result.values, values, other.values)
        return result
    }

    fun minusAssign(other: mat4d): mat4f {
        mat4fminusmat4dAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4d): mat4f {
        mat4fminusmat4dAssign(values, other.values)
        return this
    }
    operator fun minus(other: Double): mat4d{
        val result = mat4d(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]-other;
        }
        return result
    }

    /**
     * The matrix product goes to the helper; a new mat4d holds the result, and neither operand is
     * changed.
     */
    operator fun times(other: mat4d): mat4d{
        val result = mat4d()
        mat4ftimesmat4d(result.values, values, other.values)
        return result
    }

    fun timesAssign(other: mat4d): mat4f {
        mat4ftimesmat4dAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4d): mat4f {
        mat4ftimesmat4dAssign(values, other.values)
        return this
    }
    /**
     * Scales every entry in double precision; for example, identity times 2.0 gives 2.0 on the
     * diagonal.
     */
    operator fun times(other: Double): mat4d{
        val result = mat4d(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]*other;
        }
        return result
    }

    operator fun plus(other: mat4f): mat4f{
        val result = mat4f()
        mat4fplusmat4f(result.values, values, other.values)
        return result
    }

    fun plusAssign(other: mat4f): mat4f {
        mat4fplusmat4fAssign(values, other.values)
        return this
    }

    fun add(other: mat4f): mat4f {
        mat4fplusmat4fAssign(values, other.values)
        return this
    }
    /**
     * Element-wise, so identity plus 2f gives 3 on the diagonal and 2 off it, still as a mat4f.
     */
    operator fun plus(other: Float): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]+other;
        }
        return result
    }

    operator fun minus(other: mat4f): mat4f{
        val result = mat4f()
        mat4fminusmat4f(result.values, values, other.values)
        return result
    }

    fun minusAssign(other: mat4f): mat4f {
        mat4fminusmat4fAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4f): mat4f {
        mat4fminusmat4fAssign(values, other.values)
        return this
    }
    operator fun minus(other: Float): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]-other;
        }
        return result
    }

    /**
     * A new identity-initialized mat4f serves as the destination that the helper fills.
     */
    operator fun times(other: mat4f): mat4f{
        val result = mat4f()
        mat4ftimesmat4f(result.values, values, other.values)
        return result
    }

    fun timesAssign(other: mat4f): mat4f {
        mat4ftimesmat4fAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4f): mat4f {
        mat4ftimesmat4fAssign(values, other.values)
        return this
    }
    operator fun times(other: Float): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]*other;
        }
        return result
    }

    operator fun plus(other: mat4l): mat4f{
        val result = mat4f()
        mat4fplusmat4l(result.values, values, other.values)
        return result
    }

    fun plusAssign(other: mat4l): mat4f {
        mat4fplusmat4lAssign(values, other.values)
        return this
    }

    fun add(other: mat4l): mat4f {
        mat4fplusmat4lAssign(values, other.values)
        return this
    }
    /**
     * Long and int scalars are converted to Float before the operation, so the result stays a
     * mat4f and large values are rounded.
     */
    operator fun plus(other: Long): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]+other.toFloat();
        }
        return result
    }

    operator fun minus(other: mat4l): mat4f{
        val result = mat4f()
        mat4fminusmat4l(result.values, values, other.values)
        return result
    }

    fun minusAssign(other: mat4l): mat4f {
        mat4fminusmat4lAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4l): mat4f {
        mat4fminusmat4lAssign(values, other.values)
        return this
    }
    operator fun minus(other: Long): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]-other.toFloat();
        }
        return result
    }

    operator fun times(other: mat4l): mat4f{
        val result = mat4f()
        mat4ftimesmat4l(result.values, values, other.values)
        return result
    }

    fun timesAssign(other: mat4l): mat4f {
        mat4ftimesmat4lAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4l): mat4f {
        mat4ftimesmat4lAssign(values, other.values)
        return this
    }
    operator fun times(other: Long): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]*other.toFloat();
        }
        return result
    }

    operator fun plus(other: mat4i): mat4f{
        val result = mat4f()
        mat4fplusmat4i(result.values, values, other.values)
        return result
    }

    fun plusAssign(other: mat4i): mat4f {
        mat4fplusmat4iAssign(values, other.values)
        return this
    }

    fun add(other: mat4i): mat4f {
        mat4fplusmat4iAssign(values, other.values)
        return this
    }
    operator fun plus(other: Int): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]+other.toFloat();
        }
        return result
    }

    operator fun minus(other: mat4i): mat4f{
        val result = mat4f()
        mat4fminusmat4i(result.values, values, other.values)
        return result
    }

    fun minusAssign(other: mat4i): mat4f {
        mat4fminusmat4iAssign(values, other.values)
        return this
    }

    fun subtract(other: mat4i): mat4f {
        mat4fminusmat4iAssign(values, other.values)
        return this
    }
    operator fun minus(other: Int): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]-other.toFloat();
        }
        return result
    }

    operator fun times(other: mat4i): mat4f{
        val result = mat4f()
        mat4ftimesmat4i(result.values, values, other.values)
        return result
    }

    fun timesAssign(other: mat4i): mat4f {
        mat4ftimesmat4iAssign(values, other.values)
        return this
    }

    fun multiply(other: mat4i): mat4f {
        mat4ftimesmat4iAssign(values, other.values)
        return this
    }
    operator fun times(other: Int): mat4f{
        val result = mat4f(this)
        for(i in 0 until result.values.size) {
            result.values[i] = result.values[i]*other.toFloat();
        }
        return result
    }

    /**
     * Only a double vector produces a double vector; float, long and int vectors produce float
     * vectors.
     */
    operator fun times(v: vec4d): vec4d{
        val result = vec4d()
        mat4ftimesvec4d(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec4f): vec4f{
        val result = vec4f()
        mat4ftimesvec4f(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec4l): vec4f{
        val result = vec4f()
        mat4ftimesvec4l(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec4i): vec4f{
        val result = vec4f()
        mat4ftimesvec4i(result.values, values, v.values)
        return result
    }
    /**
     * The 3-component products use the same pattern: a new destination vector, the 16 matrix
     * entries, then the vector's own array.
     */
    operator fun times(v: vec3d): vec3d{
        val result = vec3d()
        mat4ftimesvec3d(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec3f): vec3f{
        val result = vec3f()
        mat4ftimesvec3f(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec3l): vec3f{
        val result = vec3f()
        mat4ftimesvec3l(result.values, values, v.values)
        return result
    }
    operator fun times(v: vec3i): vec3f{
        val result = vec3f()
        mat4ftimesvec3i(result.values, values, v.values)
        return result
    }

    /**
     * Returns a new matrix, or null when the helper returns no array; this matrix is left
     * unchanged.
     */
    fun invert():mat4f?{
        val res = mat4finvert(values)
        if(res != null){
            // The returned array is adopted without copying, so the new matrix owns it.
            return mat4f(res, false)
        }
        return null
    }

}
