/*
 * Holds a 3x3 float matrix as a nine-element array and offers arithmetic and 2D transform helpers
 * on it. Constructors either allocate and copy, build a scaled identity, or adopt a caller's array
 * directly. Conversions from the double, long and int matrix types narrow each element to Float.
 * Scalar operations run in Kotlin, while matrix products, sums, vector products, inversion and
 * transforms go to external functions that take the raw arrays and write either into a fresh
 * result or into this matrix's own array. The companion's initializer runs Loader.init() when the
 * class is first initialized.
 */
package de.brilaro.android_native.vut_jni

import kotlin.math.PI

class mat3f{
    /**
     * Backing storage of nine entries, with the diagonal at indices 0, 4 and 8 (i*3+i). It may be
     * shared with a caller when built with copy=false or from nine varargs.
     */
    lateinit var values:FloatArray
    
    private fun alloc(){
        values = FloatArray(3*3)
    }
    /**
     * Delegates to the single-value vararg constructor, so the result is the identity matrix.
     */
    constructor():this(1f)
    
    /**
     * With copy=true the first nine entries are copied into a new array. With copy=false the given
     * array is adopted as is, so later writes through either side are seen by both.
     */
    constructor(values:FloatArray, copy:Boolean = true) {
        if (copy){
            alloc()
            set(values)
        }else {
            this.values = values
        }
    }

    /**
     * One argument gives a scaled identity: mat3f(2f) has 2 at indices 0, 4 and 8 and zeros
     * elsewhere, because a new FloatArray starts zeroed. Any other count makes the vararg array
     * itself the storage.
     */
    constructor(vararg values:Float){
        if(values.size==1){
            alloc()
            //scaled identity
            for(i in 0..2){
                this.values[i*3+i]=values[0]
            }
        }else{
            this.values=values
        }
    
    }
    /**
     * Builds the negated entries in a fresh array and adopts it without a second copy.
     */
    operator fun unaryMinus():mat3f{
        var ret = FloatArray(3*3)
        for(i in 0..<3*3){
            ret[i] = -values[i]
        }
        return mat3f(ret,copy=false)
    }
    
    /**
     * Returns an independent copy with equal entries, so changes to the result do not reach this
     * matrix.
     */
    operator fun unaryPlus():mat3f{
        var ret = FloatArray(3*3)
        for(i in 0..<3*3){
            ret[i] = values[i]
        }
        return mat3f(ret,copy=false)
    }
    
    /**
     * Resets in place and returns this so calls can be chained.
     */
    fun setIdentity():mat3f{
        //zero
        for(i in 0..<3*3){
            values[i]=0f
        }
        for(i in 0..2){
            values[i*3 + i]=1f
        }
        return this
    }
    operator fun get(index:Int):Float{
        return values[index];
    }
    operator fun set(index:Int,value:Float){
        values[index]=value
    }

    /**
     * Separates entries with commas and adds a space before every third, so the identity prints as
     * mat3f(1.0,0.0,0.0, 0.0,1.0,0.0, 0.0,0.0,1.0).
     */
    override fun toString():String{
        val builder = StringBuilder("mat3f(")
        for(i in 0..<3*3){
            if(i>0){
                builder.append(',')
                if(i%3==0){
                    builder.append(' ')
                }
            }
            builder.append(""+values[i])
        }
        builder.append(")")
        return builder.toString()
    }
    
    companion object{
        /**
         * The companion is initialized together with the class, so Loader.init() runs once before
         * any instance exists and before any of the external functions below are called through an
         * instance.
         */
        init{
            Loader.init()
        }
        
    }
    
    /**
     * Compares all nine entries through FloatArray.contentEquals, which compares float bit
     * patterns, so NaN equals NaN but 0.0f differs from -0.0f.
     */
    override fun equals(other:Any?):Boolean{
        if(other is mat3f) {
            return values.contentEquals(other.values)
        }else{
            return false
        }
    }
    override fun hashCode():Int{
        // Built from the same array contents that equals compares, so equal matrices hash alike.
        return 2673* values.contentHashCode()
    }

    /**
     * Copies only the first nine entries, so the input needs at least nine; any extra values are
     * ignored.
     */
    fun setv(vararg other:Float){
            for(i in 0..<3*3){
                values[i] = other[i]
        }
    }
    fun set(other:FloatArray){
            for(i in 0..<3*3){
                values[i] = other[i]
        }
    }
    fun set(other:mat3f){
        set(other.values)
    }
    
    constructor(other:mat3f){
        alloc()
        set(other)
    }

    /**
     * Each double is narrowed with toFloat, so precision beyond float is lost.
     */
    private fun setv(vararg other:Double){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:DoubleArray){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:mat3d){
        set(other.values)
    }
    
    constructor(other:mat3d){
        alloc()
        set(other)
    }
    
    constructor(other:DoubleArray){
        alloc()
        set(other)
    }
    
    /**
     * Longs and ints above 2^24 in size cannot all be represented exactly once converted to Float.
     */
    private fun setv(vararg other:Long){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:LongArray){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:mat3l){
        set(other.values)
    }
    
    constructor(other:mat3l){
        alloc()
        set(other)
    }
    
    constructor(other:LongArray){
        alloc()
        set(other)
    }
    
    private fun setv(vararg other:Int){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:IntArray){
            for(i in 0..<3*3){
                values[i] = other[i].toFloat()
        }
    }
    private fun set(other:mat3i){
        set(other.values)
    }
    
    constructor(other:mat3i){
        alloc()
        set(other)
    }
    
    constructor(other:IntArray){
        alloc()
        set(other)
    }
    
    /**
     * Mixing with a double matrix widens the result to mat3d. The external function receives the
     * output array first, then the left and right operands.
     */
    operator fun plus(other:mat3d):mat3d{
        val out = mat3d()
        mat3fplusmat3d(out.values,this.values,other.values)
        return out
    }
    /**
     * Stores the sum into this matrix's own float array and returns this. The infix add below does
     * the same.
     */
    fun plusAssign(other:mat3d):mat3f{
        mat3fplusmat3dAssign(this.values,other.values)
        return this
    }
    
    infix fun add(other:mat3d):mat3f{
        mat3fplusmat3dAssign(this.values,other.values)
        return this
    }
    
    /**
     * Copies this matrix into a mat3d and adds the scalar to every entry: identity + 0.5 gives 1.5
     * on the diagonal and 0.5 elsewhere.
     */
    operator fun plus(scalar:Double):mat3d{
        val ret = mat3d(this)
        for(i in 0..<ret.values.size){
            ret.values[i]+=scalar
        }
        return ret
    }
    operator fun minus(other:mat3d):mat3d{
        val out = mat3d()
        mat3fminusmat3d(out.values,this.values,other.values)
        return out
    }
    fun minusAssign(other:mat3d):mat3f{
        mat3fminusmat3dAssign(this.values,other.values)
        return this
    }
    
    infix fun subtract(other:mat3d):mat3f{
        mat3fminusmat3dAssign(this.values,other.values)
        return this
    }
    
    operator fun minus(scalar:Double):mat3d{
        val ret = mat3d(this)
        for(i in 0..<ret.values.size){
            ret.values[i]-=scalar
        }
        return ret
    }
    operator fun times(other:mat3d):mat3d{
        val out = mat3d()
        mat3ftimesmat3d(out.values,this.values,other.values)
        return out
    }
    fun timesAssign(other:mat3d):mat3f{
        mat3ftimesmat3dAssign(this.values,other.values)
        return this
    }
    
    infix fun multiply(other:mat3d):mat3f{
        mat3ftimesmat3dAssign(this.values,other.values)
        return this
    }
    
    /**
     * Scales each entry by the scalar; this is elementwise, not a matrix product.
     */
    operator fun times(scalar:Double):mat3d{
        val ret = mat3d(this)
        for(i in 0..<ret.values.size){
            ret.values[i]*=scalar
        }
        return ret
    }
    
    operator fun plus(other:mat3f):mat3f{
        val out = mat3f()
        mat3fplusmat3f(out.values,this.values,other.values)
        return out
    }
    fun plusAssign(other:mat3f):mat3f{
        mat3fplusmat3fAssign(this.values,other.values)
        return this
    }
    
    infix fun add(other:mat3f):mat3f{
        mat3fplusmat3fAssign(this.values,other.values)
        return this
    }
    
    operator fun plus(scalar:Float):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]+=scalar
        }
        return ret
    }
    operator fun minus(other:mat3f):mat3f{
        val out = mat3f()
        mat3fminusmat3f(out.values,this.values,other.values)
        return out
    }
    fun minusAssign(other:mat3f):mat3f{
        mat3fminusmat3fAssign(this.values,other.values)
        return this
    }
    
    infix fun subtract(other:mat3f):mat3f{
        mat3fminusmat3fAssign(this.values,other.values)
        return this
    }
    
    operator fun minus(scalar:Float):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]-=scalar
        }
        return ret
    }
    /**
     * The matrix product is computed externally into a freshly allocated matrix, leaving both
     * operands' arrays as inputs only.
     */
    operator fun times(other:mat3f):mat3f{
        val out = mat3f()
        mat3ftimesmat3f(out.values,this.values,other.values)
        return out
    }
    /**
     * In-place product: the result replaces this matrix's entries and this is returned for
     * chaining.
     */
    fun timesAssign(other:mat3f):mat3f{
        mat3ftimesmat3fAssign(this.values,other.values)
        return this
    }
    
    infix fun multiply(other:mat3f):mat3f{
        mat3ftimesmat3fAssign(this.values,other.values)
        return this
    }
    
    operator fun times(scalar:Float):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]*=scalar
        }
        return ret
    }
    
    /**
     * Long and int operands keep a float result, unlike the double overloads above.
     */
    operator fun plus(other:mat3l):mat3f{
        val out = mat3f()
        mat3fplusmat3l(out.values,this.values,other.values)
        return out
    }
    fun plusAssign(other:mat3l):mat3f{
        mat3fplusmat3lAssign(this.values,other.values)
        return this
    }
    
    infix fun add(other:mat3l):mat3f{
        mat3fplusmat3lAssign(this.values,other.values)
        return this
    }
    
    /**
     * Float plus Long yields Float in Kotlin, so each entry stays a float after the addition.
     */
    operator fun plus(scalar:Long):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]+=scalar
        }
        return ret
    }
    operator fun minus(other:mat3l):mat3f{
        val out = mat3f()
        mat3fminusmat3l(out.values,this.values,other.values)
        return out
    }
    fun minusAssign(other:mat3l):mat3f{
        mat3fminusmat3lAssign(this.values,other.values)
        return this
    }
    
    infix fun subtract(other:mat3l):mat3f{
        mat3fminusmat3lAssign(this.values,other.values)
        return this
    }
    
    operator fun minus(scalar:Long):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]-=scalar
        }
        return ret
    }
    operator fun times(other:mat3l):mat3f{
        val out = mat3f()
        mat3ftimesmat3l(out.values,this.values,other.values)
        return out
    }
    fun timesAssign(other:mat3l):mat3f{
        mat3ftimesmat3lAssign(this.values,other.values)
        return this
    }
    
    infix fun multiply(other:mat3l):mat3f{
        mat3ftimesmat3lAssign(this.values,other.values)
        return this
    }
    
    operator fun times(scalar:Long):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]*=scalar
        }
        return ret
    }
    
    operator fun plus(other:mat3i):mat3f{
        val out = mat3f()
        mat3fplusmat3i(out.values,this.values,other.values)
        return out
    }
    fun plusAssign(other:mat3i):mat3f{
        mat3fplusmat3iAssign(this.values,other.values)
        return this
    }
    
    infix fun add(other:mat3i):mat3f{
        mat3fplusmat3iAssign(this.values,other.values)
        return this
    }
    
    operator fun plus(scalar:Int):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]+=scalar
        }
        return ret
    }
    operator fun minus(other:mat3i):mat3f{
        val out = mat3f()
        mat3fminusmat3i(out.values,this.values,other.values)
        return out
    }
    fun minusAssign(other:mat3i):mat3f{
        mat3fminusmat3iAssign(this.values,other.values)
        return this
    }
    
    infix fun subtract(other:mat3i):mat3f{
        mat3fminusmat3iAssign(this.values,other.values)
        return this
    }
    
    operator fun minus(scalar:Int):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]-=scalar
        }
        return ret
    }
    operator fun times(other:mat3i):mat3f{
        val out = mat3f()
        mat3ftimesmat3i(out.values,this.values,other.values)
        return out
    }
    fun timesAssign(other:mat3i):mat3f{
        mat3ftimesmat3iAssign(this.values,other.values)
        return this
    }
    
    infix fun multiply(other:mat3i):mat3f{
        mat3ftimesmat3iAssign(this.values,other.values)
        return this
    }
    
    operator fun times(scalar:Int):mat3f{
        val ret = mat3f(this)
        for(i in 0..<ret.values.size){
            ret.values[i]*=scalar
        }
        return ret
    }
    /**
     * Each vector product allocates a new result vector and passes its array as the external
     * function's output. Double vectors give double results, and the other vector types give float
     * results.
     */
    operator fun times(v:vec3d):vec3d{
        val out = vec3d()
        mat3ftimesvec3d(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec3f):vec3f{
        val out = vec3f()
        mat3ftimesvec3f(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec3l):vec3f{
        val out = vec3f()
        mat3ftimesvec3l(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec3i):vec3f{
        val out = vec3f()
        mat3ftimesvec3i(out.values,this.values,v.values)
        return out
        }
    
/**
 * The 3x3 matrix is applied to a two-component vector by the external function, and the result has
 * two components.
 */
operator fun times(v:vec2d):vec2d{
        val out = vec2d()
        mat3ftimesvec2d(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec2f):vec2f{
        val out = vec2f()
        mat3ftimesvec2f(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec2l):vec2f{
        val out = vec2f()
        mat3ftimesvec2l(out.values,this.values,v.values)
        return out
        }
    
    operator fun times(v:vec2i):vec2f{
        val out = vec2f()
        mat3ftimesvec2i(out.values,this.values,v.values)
        return out
        }
    
    @JvmOverloads
    fun mapRect(target: vec4f, source: vec4f,
                               fitMode: FitMode, gravityX: FitGravity = FitGravity.MID, gravityY: FitGravity = FitGravity.MID):mat3f{
        mapRect(values, target.values, source.values,
            fitMode.ordinal,gravityX.ordinal,gravityY.ordinal)
        return this
    }
    @JvmOverloads
    fun scale(factors:vec2f, pivot:vec2f = vec2f(0f)):mat3f{
        Nscale(values,factors.x,factors.y,pivot.x,pivot.y)
        return this
    }
    @JvmOverloads
    fun rotate(deg:Float, pivot:vec2f = vec2f(0f)):mat3f{
        Nrotate(values,deg* PI.toFloat()/180f,pivot.x,pivot.y)
        return this
    }
    fun translate(offset:vec2f):mat3f{
        Ntranslate(values,offset.x,offset.y)
        return this
    }
    
    /**
     * Returns null whenever mat3finvert returns null. Otherwise the returned array is wrapped
     * without copying into a new matrix, so this object is not the one returned.
     */
    fun invert():mat3f?{
        return mat3finvert(values)?.let{ mat3f(it,copy=false)}
    }
}
