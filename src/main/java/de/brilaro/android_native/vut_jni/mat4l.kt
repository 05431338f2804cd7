/*
 * Wraps a 4x4 matrix of Long entries stored in one flat 16-element array, with its diagonal at
 * indices 0, 5, 10 and 15. Construction either allocates a fresh array and converts entries from
 * Float, Double, Int or Long sources, or adopts a caller's LongArray so that both share storage.
 * Matrix and vector arithmetic creates an empty result object and passes its values array,
 * this.values and the operand's values to an external helper named after the operation. The Assign
 * helpers instead overwrite this.values in place and return this for chaining. Scalar arithmetic
 * converts this matrix to mat4f or mat4d and applies the scalar to every entry in Kotlin.
 */
package de.brilaro.android_native.vut_jni

class mat4l {
	
	/**
	 * Always 16 entries when built by alloc; any code that reads it before a constructor assigns
	 * it throws UninitializedPropertyAccessException.
	 */
	lateinit var values : LongArray

	companion object {
		/**
		 * Runs once when the class is initialized, so Loader.init() has completed before any
		 * instance can call the external helpers below.
		 */
		init {
			Loader.init()
		}
	}

	private fun alloc() {
		values = LongArray(16)
	}

	/**
	 * Delegates to the single-value vararg form with 1, giving the identity matrix: the diagonal
	 * is 1 and every other entry keeps LongArray's default of 0.
	 */
	constructor() : this(1)

	/**
	 * With copy true, the first 16 entries are copied into a fresh array, and a shorter source
	 * throws ArrayIndexOutOfBoundsException.
	 */
	constructor(values : LongArray, copy : Boolean = true) {
		if(copy) {
			alloc()
			set(values)
		} else {
			// Shares the caller's array, so later writes through either reference are seen by
			// both, and no length check is made.
			this.values = values
		}
	}

	// A single value fills the diagonal, otherwise the given values are used as they are
	constructor(vararg values : Long) {
		// Example: mat4l(7L) gives 7 at indices 0, 5, 10 and 15, and zeros elsewhere.
		if(values.size == 1) {
			alloc()
			for(i in 0..3) {
				this.values[i * 4 + i] = values[0]
			}
		} else {
			// The assert is checked only when JVM assertions are enabled; otherwise the vararg
			// array is adopted whatever its length.
			assert(values.size == 16)
			this.values = values
		}
	}

	/**
	 * Builds a new array and wraps it without a second copy; Long.MIN_VALUE negates to itself
	 * because of two's-complement overflow.
	 */
	operator fun unaryMinus() : mat4l {
		val ls = LongArray(16)
		for(i in 0..15) {
			ls[i] = -this.values[i]
		}
		return mat4l(ls, false)
		
	}

	/**
	 * Returns an independent copy, so changing the result leaves this matrix untouched.
	 */
	operator fun unaryPlus() : mat4l {
		val ls = LongArray(16)
		for(i in 0..15) {
			ls[i] = this.values[i]
		}
		return mat4l(ls, false)
		
	}

	/**
	 * Zeroes all 16 entries first so that no off-diagonal value survives, then sets the four
	 * diagonal slots to 1, and returns this for chaining.
	 */
	fun setIdentity() : mat4l {
		for(i in 0..15) {
			this.values[i] = 0L
		}
		for(i in 0..3) {
			this.values[i * 4 + i] = 1
		}
		return this
	}

	/**
	 * Takes a flat index from 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
	 */
	operator fun get(index: Int): Long {
		return this.values[index]
	}

	operator fun set(index: Int, value: Long) {
		this.values[index] = value
	}

	/**
	 * Commas separate all entries, with an extra space before each group of four; for example, the
	 * identity prints as mat4l(1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1).
	 */
	override fun toString(): String {
		var builder = StringBuilder("mat4l(")
		for(i in 0..15) {
			if(i > 0) {
				builder.append(',')
				if(i % 4 == 0) {
					builder.append(' ')
				}
			}
			builder.append(StringBuilder().append("").append(this.values[i]).toString())
		}
		return builder.append(")").toString()
	}

	/**
	 * Compares only with another mat4l, entry by entry, so a mat4f holding the same numbers is not
	 * equal.
	 */
	override fun equals(other: Any?): Boolean {
		if(other is mat4l) {
			return java.util.Arrays.equals(this.values, other.values)
		}
		return false
	}

	/**
	 * Scaling Arrays.hashCode by a constant keeps equal arrays on equal hashes, which keeps this
	 * consistent with equals.
	 */
	override fun hashCode(): Int {
		return 2673 * java.util.Arrays.hashCode(this.values)
	}

	/**
	 * Float.toLong truncates toward zero, clamps out-of-range values to the Long limits and turns
	 * NaN into 0; for example, 2.9f becomes 2 and -2.9f becomes -2.
	 */
	private fun setv(vararg other : Float) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	private fun set(other : FloatArray) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	/**
	 * Resolves to the array overload that matches the type of mat4f's values and converts through
	 * it.
	 */
	private fun set(other : mat4f) {
		this.set(other.values)

	}

	/**
	 * Always allocates fresh storage, so the new matrix never shares an array with the source.
	 */
	constructor(other : mat4f) {
		this.alloc()
		this.set(other)

	}

	constructor(other : FloatArray) {
		this.alloc()
		this.set(other)

	}

	private fun setv(vararg other : Double) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	private fun set(other : DoubleArray) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	private fun set(other : mat4d) {
		this.set(other.values)

	}

	constructor(other : mat4d) {
		this.alloc()
		this.set(other)

	}

	constructor(other : DoubleArray) {
		this.alloc()
		this.set(other)

	}

	/**
	 * Public counterpart of the private converters; it needs at least 16 arguments, and extra ones
	 * are ignored.
	 */
	fun setv(vararg other : Long) {
		for(i in 0..15) {
			this.values[i] = other[i]
		}

	}

	/**
	 * Copies element by element into the existing array instead of replacing it, so arrays adopted
	 * with copy false still see the change.
	 */
	fun set(other : LongArray) {
		for(i in 0..15) {
			this.values[i] = other[i]
		}

	}

	fun set(other : mat4l) {
		this.set(other.values)

	}

	/**
	 * Copy constructor: it produces an independent array holding the same 16 values.
	 */
	constructor(other : mat4l) {
		this.alloc()
		this.set(other)

	}

	/**
	 * Int-to-Long widening is exact, so no value changes here, unlike the Float and Double
	 * converters.
	 */
	private fun setv(vararg other : Int) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	private fun set(other : IntArray) {
		for(i in 0..15) {
			this.values[i] = other[i].toLong()
		}

	}

	private fun set(other : mat4i) {
		this.set(other.values)

	}

	constructor(other : mat4i) {
		this.alloc()
		this.set(other)

	}

	constructor(other : IntArray) {
		this.alloc()
		this.set(other)

	}

	/**
	 * The fresh result's array comes first as the output argument, followed by the left and right
	 * operands; neither this nor other is modified.
	 */
	operator fun plus(other : mat4d) : mat4d {
		var result = mat4d()
		mat4lplusmat4d(result.values, this.values, other.values)
		return result

	}

	/**
	 * Declared without operator, so it is called by name; it writes the combined values into
	 * this.values through the helper.
	 */
	fun plusAssign(other : mat4d) : mat4l {
		mat4lplusmat4dAssign(this.values, other.values)
		return this

	}

	/**
	 * Makes the same helper call as plusAssign under a different name.
	 */
	fun add(other : mat4d) : mat4l {
		mat4lplusmat4dAssign(this.values, other.values)
		return this

	}

	/**
	 * Adds the scalar to all 16 entries, not just the diagonal; for example, identity + 2.0 gives
	 * 3.0 on the diagonal and 2.0 elsewhere.
	 */
	operator fun plus(scalar : Double) : mat4d {
		var result = mat4d(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] + scalar
		}
		return result

	}

	operator fun minus(other : mat4d) : mat4d {
		var result = mat4d()
		mat4lminusmat4d(result.values, this.values, other.values)
		return result

	}

	fun minusAssign(other : mat4d) : mat4l {
		mat4lminusmat4dAssign(this.values, other.values)
		return this

	}

	fun subtract(other : mat4d) : mat4l {
		mat4lminusmat4dAssign(this.values, other.values)
		return this

	}

	operator fun minus(scalar : Double) : mat4d {
		var result = mat4d(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] - scalar
		}
		return result

	}

	/**
	 * The product is computed entirely by the external helper into the new mat4d; this method only
	 * allocates the result and forwards the arrays.
	 */
	operator fun times(other : mat4d) : mat4d {
		var result = mat4d()
		mat4ltimesmat4d(result.values, this.values, other.values)
		return result

	}

	fun timesAssign(other : mat4d) : mat4l {
		mat4ltimesmat4dAssign(this.values, other.values)
		return this

	}

	fun multiply(other : mat4d) : mat4l {
		mat4ltimesmat4dAssign(this.values, other.values)
		return this

	}

	/**
	 * Scales every entry of the converted mat4d copy; this matrix is left unchanged.
	 */
	operator fun times(scalar : Double) : mat4d {
		var result = mat4d(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] * scalar
		}
		return result

	}

	operator fun plus(other : mat4f) : mat4f {
		var result = mat4f()
		mat4lplusmat4f(result.values, this.values, other.values)
		return result

	}

	fun plusAssign(other : mat4f) : mat4l {
		mat4lplusmat4fAssign(this.values, other.values)
		return this

	}

	fun add(other : mat4f) : mat4l {
		mat4lplusmat4fAssign(this.values, other.values)
		return this

	}

	operator fun plus(scalar : Float) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] + scalar
		}
		return result

	}

	operator fun minus(other : mat4f) : mat4f {
		var result = mat4f()
		mat4lminusmat4f(result.values, this.values, other.values)
		return result

	}

	fun minusAssign(other : mat4f) : mat4l {
		mat4lminusmat4fAssign(this.values, other.values)
		return this

	}

	fun subtract(other : mat4f) : mat4l {
		mat4lminusmat4fAssign(this.values, other.values)
		return this

	}

	operator fun minus(scalar : Float) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] - scalar
		}
		return result

	}

	operator fun times(other : mat4f) : mat4f {
		var result = mat4f()
		mat4ltimesmat4f(result.values, this.values, other.values)
		return result

	}

	fun timesAssign(other : mat4f) : mat4l {
		mat4ltimesmat4fAssign(this.values, other.values)
		return this

	}

	fun multiply(other : mat4f) : mat4l {
		mat4ltimesmat4fAssign(this.values, other.values)
		return this

	}

	operator fun times(scalar : Float) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] * scalar
		}
		return result

	}

	/**
	 * Although both operands are mat4l, the result is a mat4f, while plusAssign below keeps the
	 * result in this mat4l.
	 */
	operator fun plus(other : mat4l) : mat4f {
		var result = mat4f()
		mat4lplusmat4l(result.values, this.values, other.values)
		return result

	}

	/**
	 * Passing this as other gives the helper the same array as both target and operand.
	 */
	fun plusAssign(other : mat4l) : mat4l {
		mat4lplusmat4lAssign(this.values, other.values)
		return this

	}

	fun add(other : mat4l) : mat4l {
		mat4lplusmat4lAssign(this.values, other.values)
		return this

	}

	/**
	 * Converts to mat4f first, so the Long scalar is combined with converted entries rather than
	 * with the original Long values.
	 */
	operator fun plus(scalar : Long) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] + scalar
		}
		return result

	}

	operator fun minus(other : mat4l) : mat4f {
		var result = mat4f()
		mat4lminusmat4l(result.values, this.values, other.values)
		return result

	}

	fun minusAssign(other : mat4l) : mat4l {
		mat4lminusmat4lAssign(this.values, other.values)
		return this

	}

	fun subtract(other : mat4l) : mat4l {
		mat4lminusmat4lAssign(this.values, other.values)
		return this

	}

	operator fun minus(scalar : Long) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] - scalar
		}
		return result

	}

	operator fun times(other : mat4l) : mat4f {
		var result = mat4f()
		mat4ltimesmat4l(result.values, this.values, other.values)
		return result

	}

	fun timesAssign(other : mat4l) : mat4l {
		mat4ltimesmat4lAssign(this.values, other.values)
		return this

	}

	fun multiply(other : mat4l) : mat4l {
		mat4ltimesmat4lAssign(this.values, other.values)
		return this

	}

	/**
	 * For example, identity * 3L yields a mat4f with 3 on the diagonal and 0 elsewhere.
	 */
	operator fun times(scalar : Long) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] * scalar
		}
		return result

	}

	operator fun plus(other : mat4i) : mat4f {
		var result = mat4f()
		mat4lplusmat4i(result.values, this.values, other.values)
		return result

	}

	fun plusAssign(other : mat4i) : mat4l {
		mat4lplusmat4iAssign(this.values, other.values)
		return this

	}

	fun add(other : mat4i) : mat4l {
		mat4lplusmat4iAssign(this.values, other.values)
		return this

	}

	/**
	 * Like the Long scalar overloads, this returns a mat4f copy with the scalar applied to every
	 * entry.
	 */
	operator fun plus(scalar : Int) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] + scalar
		}
		return result

	}

	operator fun minus(other : mat4i) : mat4f {
		var result = mat4f()
		mat4lminusmat4i(result.values, this.values, other.values)
		return result

	}

	fun minusAssign(other : mat4i) : mat4l {
		mat4lminusmat4iAssign(this.values, other.values)
		return this

	}

	fun subtract(other : mat4i) : mat4l {
		mat4lminusmat4iAssign(this.values, other.values)
		return this

	}

	operator fun minus(scalar : Int) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] - scalar
		}
		return result

	}

	operator fun times(other : mat4i) : mat4f {
		var result = mat4f()
		mat4ltimesmat4i(result.values, this.values, other.values)
		return result

	}

	fun timesAssign(other : mat4i) : mat4l {
		mat4ltimesmat4iAssign(this.values, other.values)
		return this

	}

	fun multiply(other : mat4i) : mat4l {
		mat4ltimesmat4iAssign(this.values, other.values)
		return this

	}

	operator fun times(scalar : Int) : mat4f {
		var result = mat4f(this)
		var size : Int = result.values.size
		for(i in 0..(size - 1)) {
			result.values[i] = result.values[i] * scalar
		}
		return result

	}

	/**
	 * Allocates a vec4d for the helper to fill from this matrix and v; v itself is not changed.
	 */
	operator fun times(v : vec4d) : vec4d {
		var result = vec4d()
		mat4ltimesvec4d(result.values, this.values, v.values)
		return result

	}

	operator fun times(v : vec4f) : vec4f {
		var result = vec4f()
		mat4ltimesvec4f(result.values, this.values, v.values)
		return result

	}

	operator fun times(v : vec4l) : vec4l {
		var result = vec4l()
		mat4ltimesvec4l(result.values, this.values, v.values)
		return result

	}

	/**
	 * An Int vector produces a vec4l, not a vec4i.
	 */
	operator fun times(v : vec4i) : vec4l {
		var result = vec4l()
		mat4ltimesvec4i(result.values, this.values, v.values)
		return result

	}

	/**
	 * A 4x4 matrix is applied to a 3-component vector, and the helper fills a new vec3d of the
	 * same kind.
	 */
	operator fun times(v : vec3d) : vec3d {
		var result = vec3d()
		mat4ltimesvec3d(result.values, this.values, v.values)
		return result

	}

	operator fun times(v : vec3f) : vec3f {
		var result = vec3f()
		mat4ltimesvec3f(result.values, this.values, v.values)
		return result

	}

	operator fun times(v : vec3l) : vec3l {
		var result = vec3l()
		mat4ltimesvec3l(result.values, this.values, v.values)
		return result

	}

	/**
	 * As with vec4i, an Int 3-vector yields a vec3l result.
	 */
	operator fun times(v : vec3i) : vec3l {
		var result = vec3l()
		mat4ltimesvec3i(result.values, this.values, v.values)
		return result

	}
































	
}
