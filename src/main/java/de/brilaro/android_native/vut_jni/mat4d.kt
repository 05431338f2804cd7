/*
 * Holds a 4x4 matrix of doubles in a flat 16-element array and provides element access, conversion
 * from float, long and int matrices or arrays, and arithmetic. Scalar operations run here on a
 * copy, while matrix-matrix, matrix-vector and inversion work is handed to helper functions that
 * take the output array first and then the operands. Loader.init runs when the companion object is
 * initialized, which happens before any instance exists. plus, minus and times return new objects;
 * plusAssign, add, minusAssign, subtract, timesAssign and multiply change this matrix in place and
 * return it for chaining.
 */
package de.brilaro.android_native.vut_jni

import java.util.Arrays

class mat4d{
	/**
	 * The diagonal sits at indices 0, 5, 10 and 15. With the non-copying internal constructor this
	 * field is the caller's own array, so later writes through either reference are seen by both.
	 */
	lateinit var values:DoubleArray

	companion object {
		init{
			Loader.init()
		}
	}

	/**
	 * A fresh DoubleArray is all zeros, which the diagonal constructor relies on for the
	 * off-diagonal entries.
	 */
	private fun alloc(){
		this.values = DoubleArray(16)
	}

	/**
	 * Gives the identity: 1.0 on the diagonal, 0.0 elsewhere.
	 */
	constructor() : this(1.0)

	// a single value fills the diagonal, otherwise the given array is used as is
	constructor(vararg values: Double){
		// Example: mat4d(2.0) puts 2.0 at indices 0, 5, 10 and 15 and leaves the other twelve at
		// 0.0.
		if(values.size == 1){
			alloc()
			for(i in 0..3){
				this.values[i * 4 + i] = values[0]
			}
		} else {
			// Any count other than one is stored as given, while the 0..15 loops elsewhere read
			// sixteen entries.
			this.values = values
		}
	}

		/**
		* Copies the given values or wraps the array directly if [copy] is false.
		*/
	internal constructor(values:DoubleArray, copy:Boolean = true){
		if(copy){
			alloc()
			set(values)
		} else
			this.values = values
	}

	/**
	 * Writes into a new array, so this matrix is left unchanged, and wraps it without a second
	 * copy.
	 */
	operator fun unaryMinus() : mat4d{
		val res = DoubleArray(16)
		for(i in 0..15){
			res[i] = -values[i]
		}
		return mat4d(res, false)
	}

	/**
	 * Returns an independent copy, so changing the result does not affect this matrix.
	 */
	operator fun unaryPlus() : mat4d{
		val res = DoubleArray(16)
		for(i in 0..15){
			res[i] = values[i]
		}
		return mat4d(res, false)
	}

	/**
	 * Zeroing all entries first clears any previous off-diagonal values before the diagonal is set
	 * to 1.0. Returning this allows chaining.
	 */
	fun setIdentity():mat4d{
		for(i in 0..15){
			values[i] = 0.0
		}
		for(i in 0..3){
			values[i * 4 + i] = 1.0
		}
		return this
	}

	/**
	 * Indexes the flat array directly from 0 to 15; any other index throws.
	 */
	operator fun get(index:Int):Double{
		return values[index]
	}

	operator fun set(index: Int, value: Double){
		values[index] = value
	}

	override fun toString(): String {
		val b:StringBuilder = StringBuilder("mat4d(")
		// Puts a comma between entries and an extra space after every fourth one, for example
		// "mat4d(1.0,0.0,0.0,0.0, 0.0,1.0,...)".
		for(i in 0..15){
			if(i > 0){
				b.append(',')
				if(i % 4 == 0){
					b.append(' ')
				}
			}
			b.append("" + values[i])
		}
		b.append(")")
		return b.toString()
	}

	override fun equals(other: Any?): Boolean {
		if(other is mat4d){
			// Compares element by element with Double.equals semantics, so NaN equals NaN but 0.0
			// and -0.0 differ.
			return Arrays.equals(this.values, other.values);
		} else return false
	}

	override fun hashCode(): Int {
		// Built from the same array contents as equals, so equal matrices give equal hash codes.
		return 2673 * Arrays.hashCode(values)
	}


	/**
	 * Copies the first sixteen arguments; fewer than sixteen throws partway through, after some
	 * entries are already overwritten.
	 */
	fun setv(vararg other:Double){
		for(i in 0..15){
			values[i] = other[i]
		}
	}

	/**
	 * Copies into the existing array rather than replacing it, so an array shared through the
	 * non-copying constructor sees the change.
	 */
	fun set(other:DoubleArray){
		for(i in 0..15){
			values[i] = other[i]
		}
	}

	fun set(other:mat4d){
		set(other.values)
	}

	/**
	 * Allocates its own array, so the new matrix does not share storage with other.
	 */
	constructor(other:mat4d){
		alloc()
		set(other)
	}

	private fun setv(vararg other:Float){
		for(i in 0..15){
			// Float to Double widening is exact.
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:FloatArray){
		for(i in 0..15){
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:mat4f){
		set(other.values)
	}

	constructor(other:mat4f){
		alloc()
		set(other)
	}
	constructor(other:FloatArray){
		alloc()
		set(other)
	}

	private fun setv(vararg other:Long){
		for(i in 0..15){
			// Longs above 2^53 in magnitude may round when converted to Double.
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:LongArray){
		for(i in 0..15){
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:mat4l){
		set(other.values)
	}

	constructor(other:mat4l){
		alloc()
		set(other)
	}
	constructor(other:LongArray){
		alloc()
		set(other)
	}

	private fun setv(vararg other:Int){
		for(i in 0..15){
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:IntArray){
		for(i in 0..15){
			values[i] = other[i].toDouble()
		}
	}

	private fun set(other:mat4i){
		set(other.values)
	}

	constructor(other:mat4i){
		alloc()
		set(other)
	}
	constructor(other:IntArray){
		alloc()
		set(other)
	}

	// +



	// -



	// *



	operator fun plus(other:mat4d):mat4d{
		// res starts as the identity and serves only as the output array, so neither operand is
		// overwritten.
		val res = mat4d()
		mat4dplusmat4d(res.values, values, other.values)
		return res
	}
	/**
	 * It is not marked operator, so a += b on a var resolves to plus and rebinds a to a new matrix
	 * instead of calling this method.
	 */
	infix fun plusAssign(other: mat4d): mat4d {
		mat4dplusmat4dAssign(values, other.values)
		return this
	}
	infix fun add(other: mat4d): mat4d {
		mat4dplusmat4dAssign(values, other.values)
		return this
	}
	operator fun plus(scalar:Double):mat4d{
		// Adds the scalar to all sixteen entries, not only the diagonal: identity + 2.0 gives 3.0
		// on the diagonal and 2.0 elsewhere.
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] += scalar
		}
		return res
	}

	operator fun minus(other:mat4d):mat4d{
		val res = mat4d()
		mat4dminusmat4d(res.values, values, other.values)
		return res
	}
	infix fun minusAssign(other: mat4d): mat4d {
		mat4dminusmat4dAssign(values, other.values)
		return this
	}
	infix fun subtract(other: mat4d): mat4d {
		mat4dminusmat4dAssign(values, other.values)
		return this
	}
	operator fun minus(scalar:Double):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] -= scalar
		}
		return res
	}

	/**
	 * Writing into a separate array lets the helper read both operands while it fills the result.
	 */
	operator fun times(other:mat4d):mat4d{
		val res = mat4d()
		mat4dtimesmat4d(res.values, values, other.values)
		return res
	}
	/**
	 * The helper receives this matrix's own array as both output and left operand.
	 */
	infix fun timesAssign(other: mat4d): mat4d {
		mat4dtimesmat4dAssign(values, other.values)
		return this
	}
	infix fun multiply(other: mat4d): mat4d {
		mat4dtimesmat4dAssign(values, other.values)
		return this
	}
	operator fun times(scalar:Double):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] *= scalar
		}
		return res
	}

	operator fun plus(other:mat4f):mat4d{
		val res = mat4d()
		mat4dplusmat4f(res.values, values, other.values)
		return res
	}
	infix fun plusAssign(other: mat4f): mat4d {
		mat4dplusmat4fAssign(values, other.values)
		return this
	}
	infix fun add(other: mat4f): mat4d {
		mat4dplusmat4fAssign(values, other.values)
		return this
	}
	operator fun plus(scalar:Float):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			// The Float scalar is widened to Double before it is added.
			res.values[i] += scalar
		}
		return res
	}

	operator fun minus(other:mat4f):mat4d{
		val res = mat4d()
		mat4dminusmat4f(res.values, values, other.values)
		return res
	}
	infix fun minusAssign(other: mat4f): mat4d {
		mat4dminusmat4fAssign(values, other.values)
		return this
	}
	infix fun subtract(other: mat4f): mat4d {
		mat4dminusmat4fAssign(values, other.values)
		return this
	}
	operator fun minus(scalar:Float):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] -= scalar
		}
		return res
	}

	operator fun times(other:mat4f):mat4d{
		val res = mat4d()
		mat4dtimesmat4f(res.values, values, other.values)
		return res
	}
	infix fun timesAssign(other: mat4f): mat4d {
		mat4dtimesmat4fAssign(values, other.values)
		return this
	}
	infix fun multiply(other: mat4f): mat4d {
		mat4dtimesmat4fAssign(values, other.values)
		return this
	}
	operator fun times(scalar:Float):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] *= scalar
		}
		return res
	}

	operator fun plus(other:mat4l):mat4d{
		val res = mat4d()
		mat4dplusmat4l(res.values, values, other.values)
		return res
	}
	infix fun plusAssign(other: mat4l): mat4d {
		mat4dplusmat4lAssign(values, other.values)
		return this
	}
	infix fun add(other: mat4l): mat4d {
		mat4dplusmat4lAssign(values, other.values)
		return this
	}
	operator fun plus(scalar:Long):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			// The Long scalar is converted to Double in the arithmetic, with the same rounding
			// above 2^53.
			res.values[i] += scalar
		}
		return res
	}

	operator fun minus(other:mat4l):mat4d{
		val res = mat4d()
		mat4dminusmat4l(res.values, values, other.values)
		return res
	}
	infix fun minusAssign(other: mat4l): mat4d {
		mat4dminusmat4lAssign(values, other.values)
		return this
	}
	infix fun subtract(other: mat4l): mat4d {
		mat4dminusmat4lAssign(values, other.values)
		return this
	}
	operator fun minus(scalar:Long):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] -= scalar
		}
		return res
	}

	operator fun times(other:mat4l):mat4d{
		val res = mat4d()
		mat4dtimesmat4l(res.values, values, other.values)
		return res
	}
	infix fun timesAssign(other: mat4l): mat4d {
		mat4dtimesmat4lAssign(values, other.values)
		return this
	}
	infix fun multiply(other: mat4l): mat4d {
		mat4dtimesmat4lAssign(values, other.values)
		return this
	}
	operator fun times(scalar:Long):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] *= scalar
		}
		return res
	}

	operator fun plus(other:mat4i):mat4d{
		val res = mat4d()
		mat4dplusmat4i(res.values, values, other.values)
		return res
	}
	infix fun plusAssign(other: mat4i): mat4d {
		mat4dplusmat4iAssign(values, other.values)
		return this
	}
	infix fun add(other: mat4i): mat4d {
		mat4dplusmat4iAssign(values, other.values)
		return this
	}
	operator fun plus(scalar:Int):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] += scalar
		}
		return res
	}

	operator fun minus(other:mat4i):mat4d{
		val res = mat4d()
		mat4dminusmat4i(res.values, values, other.values)
		return res
	}
	infix fun minusAssign(other: mat4i): mat4d {
		mat4dminusmat4iAssign(values, other.values)
		return this
	}
	infix fun subtract(other: mat4i): mat4d {
		mat4dminusmat4iAssign(values, other.values)
		return this
	}
	operator fun minus(scalar:Int):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] -= scalar
		}
		return res
	}

	operator fun times(other:mat4i):mat4d{
		val res = mat4d()
		mat4dtimesmat4i(res.values, values, other.values)
		return res
	}
	infix fun timesAssign(other: mat4i): mat4d {
		mat4dtimesmat4iAssign(values, other.values)
		return this
	}
	infix fun multiply(other: mat4i): mat4d {
		mat4dtimesmat4iAssign(values, other.values)
		return this
	}
	operator fun times(scalar:Int):mat4d{
		val res = mat4d(this)
		for(i in 0 until res.values.size){
			res.values[i] *= scalar
		}
		return res
	}

	operator fun times(v:vec4d) : vec4d{
		// Each vector product returns a new double vector of the same size as the input, whatever
		// the input vector's element type.
		val r = vec4d()
		mat4dtimesvec4d(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec4f) : vec4d{
		val r = vec4d()
		mat4dtimesvec4f(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec4l) : vec4d{
		val r = vec4d()
		mat4dtimesvec4l(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec4i) : vec4d{
		val r = vec4d()
		mat4dtimesvec4i(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec3d) : vec3d{
		// A 4x4 matrix is combined with a 3-component vector here. How the fourth row and column
		// are treated is left to the helper.
		val r = vec3d()
		mat4dtimesvec3d(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec3f) : vec3d{
		val r = vec3d()
		mat4dtimesvec3f(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec3l) : vec3d{
		val r = vec3d()
		mat4dtimesvec3l(r.values, values, v.values)
		return r
	}
	operator fun times(v:vec3i) : vec3d{
		val r = vec3d()
		mat4dtimesvec3i(r.values, values, v.values)
		return r
	}

	fun invert():mat4d?{
		// A null from the helper is passed on as null; a non-null array is wrapped without
		// copying, so the new matrix owns it.
		val res = mat4dinvert(this.values)
		return if (res != null) mat4d(res, false) else null
	}
}
