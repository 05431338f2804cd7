package de.brilaro.android_native.vut_jni

import java.util.Arrays

class mat2l {
companion object {
init {
// Runs once when the class is first initialized, before any constructor, so it comes before every
// external call below.
Loader.init() }
}
/**
 * Every constructor assigns this, either to a fresh 4-slot array or to an array the caller passed
 * in.
 */
lateinit var values : LongArray
private fun alloc() {
values = LongArray(4)
}
/**
 * Delegates to the vararg constructor with one value, so a new matrix starts as the identity
 * [1,0,0,1].
 */
constructor() : this(1L)
/**
 * @param copy if true, the values are copied, otherwise the given array is used directly
 */
constructor(values : LongArray, copy : Boolean = true) {
// Always allocates four slots and reads only the first four inputs. A shorter array throws
// ArrayIndexOutOfBoundsException.
if(copy) {
alloc()
set(values)
} else {
// The caller's array is shared, so later writes through either reference show up in the other.
this.values = values
}
}
/**
 * Constructs a matrix with 4 components, either with the diagonal set to the single value
 * or directly set to the values.
 */
constructor(vararg values : Long) {
// A single value goes onto the diagonal only. i*2+i gives indices 0 and 3, and the new array
// already holds 0 elsewhere, so mat2l(5L) is [5,0,0,5].
if(values.size == 1) {
alloc()
for(i in 0 until 2) {
this.values[i * 2 + i] = values[0]
}
} else {
// With zero or two or more values, the vararg array itself becomes the backing store without a
// copy, and its length becomes the matrix length.
this.values = values
}
}
/**
 * Returns a new matrix, where all values are negated.
 */
operator fun unaryMinus() : mat2l {
// The fresh array is handed over with copy=false, which avoids a second copy because nothing else
// refers to it.
val r = LongArray(4)
for(i in 0 until 4) {
r[i] = -values[i]
}
return mat2l(r,false)
}
/**
 * Returns a new matrix like this matrix.
 */
operator fun unaryPlus() : mat2l {
val r = LongArray(4)
for(i in 0 until 4) {
r[i] = values[i]
}
return mat2l(r,false)
}
/**
 * Sets this matrix to the identity matrix.
 */
fun setIdentity() : mat2l {
// The zero pass must come first, otherwise old off-diagonal values would survive.
for(i in 0 until 4) {
values[i] = 0
}
for(i in 0 until 2) {
values[i * 2 + i] = 1
}
return this
}
/**
 * Returns the value at [index].
 */
operator fun get(index : Int) : Long {
// Valid indices are 0..3, and anything else throws ArrayIndexOutOfBoundsException.
return this.values[index]
}
/**
 * Sets the value at [index] to [value].
 */
operator fun set(index : Int,value : Long) {
this.values[index] = value
}
/**
 * Returns a string representation of this matrix.
 */
override fun toString() : String {
// Output for [1,2,3,4] is "mat2l(1,2, 3,4)", with a space after every second value.
val sb = StringBuilder();sb.append("mat2l(")
for(i in 0 until 4) {
if(i > 0) {
sb.append(',')
if(i % 2 == 0) {
sb.append(' ')
}
}
sb.append("" + values[i])
}
sb.append(")")
return sb.toString()
}
/**
 * Returns true if this matrix and the [other] matrix is equal.
 */
override fun equals(other : Any?) : Boolean {
// Equality compares contents, not array identity, so two matrices built separately from the same
// values are equal.
if(other is mat2l) {
return Arrays.equals(values,other.values)
}
return false
}
override fun hashCode() : Int {
// The hash depends only on the array contents, so matrices that equals() treats as equal get the
// same hash.
return Arrays.hashCode(values) * 2673
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun setv(vararg other : Float) {
for(i in 0 until 4) {
// Float.toLong truncates toward zero, maps NaN to 0 and clamps out-of-range values to
// Long.MIN_VALUE or Long.MAX_VALUE. For example, -1.7f becomes -1.
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : FloatArray) {
for(i in 0 until 4) {
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : mat2f) {
set(other.values)
}
/**
 * Constructs a new matrix and sets all values to match [other].
 */
constructor(other : mat2f) {
// The array must exist before set writes into it, because reading an unassigned lateinit property
// throws UninitializedPropertyAccessException.
alloc()
set(other)
}
constructor(other : FloatArray) {
alloc()
set(other)
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun setv(vararg other : Double) {
for(i in 0 until 4) {
// Double.toLong follows the same rules: 2.9 becomes 2, NaN becomes 0 and infinities clamp.
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : DoubleArray) {
for(i in 0 until 4) {
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : mat2d) {
set(other.values)
}
/**
 * Constructs a new matrix and sets all values to match [other].
 */
constructor(other : mat2d) {
alloc()
set(other)
}
constructor(other : DoubleArray) {
alloc()
set(other)
}
/**
 * Sets the values of this matrix to match [other].
 */
fun setv(vararg other : Long) {
for(i in 0 until 4) {
this.values[i] = other[i]
}
}
/**
 * Sets the values of this matrix to match [other].
 */
fun set(other : LongArray) {
for(i in 0 until 4) {
this.values[i] = other[i]
}
}
/**
 * Sets the values of this matrix to match [other].
 */
fun set(other : mat2l) {
set(other.values)
}
/**
 * Constructs a new matrix and sets all values to match [other].
 */
constructor(other : mat2l) {
alloc()
set(other)
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun setv(vararg other : Int) {
for(i in 0 until 4) {
// Widening Int to Long is exact, so no value changes.
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : IntArray) {
for(i in 0 until 4) {
this.values[i] = other[i].toLong()
}
}
/**
 * Sets the values of this matrix to match [other].
 */
private fun set(other : mat2i) {
set(other.values)
}
/**
 * Constructs a new matrix and sets all values to match [other].
 */
constructor(other : mat2i) {
alloc()
set(other)
}
constructor(other : IntArray) {
alloc()
set(other)
}
/**
 * Returns the result of the matrix addition [other] + this.
 */
operator fun plus(other : mat2d) : mat2d {
val r = mat2d()
// The native call writes the sum into the new matrix's array.
mat2lplusmat2d(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] + this
 */
fun plusAssign(other : mat2d) : mat2l {
// values is a LongArray, so anything the native call stores back into this matrix is a whole
// number even though other holds doubles.
mat2lplusmat2dAssign(values,other.values)
return this
}
/**
 * Same native call as plusAssign, and returns this so calls can be chained.
 */
fun add(other : mat2d) : mat2l {
mat2lplusmat2dAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix addition this + scalar.
 */
operator fun plus(scalar : Double) : mat2d {
// Scalar operations first build a mat2d from this matrix and apply the scalar in double. [1,2,3,4]
// + 0.5 gives [1.5,2.5,3.5,4.5] in a new matrix.
val r = mat2d(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] + scalar
}
return r
}
/**
 * Returns the result of the matrix subtraction [other] - this.
 */
operator fun minus(other : mat2d) : mat2d {
val r = mat2d()
mat2lminusmat2d(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] - this
 */
fun minusAssign(other : mat2d) : mat2l {
mat2lminusmat2dAssign(values,other.values)
return this
}
fun subtract(other : mat2d) : mat2l {
mat2lminusmat2dAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix subtraction this - scalar.
 */
operator fun minus(scalar : Double) : mat2d {
val r = mat2d(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] - scalar
}
return r
}
/**
 * Returns the result of the matrix multiplication [other] * this.
 */
operator fun times(other : mat2d) : mat2d {
val r = mat2d()
mat2ltimesmat2d(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] * this
 */
fun timesAssign(other : mat2d) : mat2l {
mat2ltimesmat2dAssign(values,other.values)
return this
}
fun multiply(other : mat2d) : mat2l {
mat2ltimesmat2dAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix multiplication scalar * this.
 */
operator fun times(scalar : Double) : mat2d {
val r = mat2d(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] * scalar
}
return r
}
/**
 * Returns the result of the matrix addition [other] + this.
 */
operator fun plus(other : mat2f) : mat2f {
val r = mat2f()
mat2lplusmat2f(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] + this
 */
fun plusAssign(other : mat2f) : mat2l {
mat2lplusmat2fAssign(values,other.values)
return this
}
fun add(other : mat2f) : mat2l {
mat2lplusmat2fAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix addition this + scalar.
 */
operator fun plus(scalar : Float) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] + scalar
}
return r
}
/**
 * Returns the result of the matrix subtraction [other] - this.
 */
operator fun minus(other : mat2f) : mat2f {
val r = mat2f()
mat2lminusmat2f(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] - this
 */
fun minusAssign(other : mat2f) : mat2l {
mat2lminusmat2fAssign(values,other.values)
return this
}
fun subtract(other : mat2f) : mat2l {
mat2lminusmat2fAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix subtraction this - scalar.
 */
operator fun minus(scalar : Float) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] - scalar
}
return r
}
/**
 * Returns the result of the matrix multiplication [other] * this.
 */
operator fun times(other : mat2f) : mat2f {
val r = mat2f()
mat2ltimesmat2f(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] * this
 */
fun timesAssign(other : mat2f) : mat2l {
mat2ltimesmat2fAssign(values,other.values)
return this
}
fun multiply(other : mat2f) : mat2l {
mat2ltimesmat2fAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix multiplication scalar * this.
 */
operator fun times(scalar : Float) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] * scalar
}
return r
}
/**
 * Returns the result of the matrix addition [other] + this.
 */
operator fun plus(other : mat2l) : mat2f {
// Long plus long is returned as a mat2f, whose Float entries hold integers exactly only up to 2^24
// (16777216) in magnitude.
val r = mat2f()
mat2lplusmat2l(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] + this
 */
fun plusAssign(other : mat2l) : mat2l {
mat2lplusmat2lAssign(values,other.values)
return this
}
fun add(other : mat2l) : mat2l {
mat2lplusmat2lAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix addition this + scalar.
 */
operator fun plus(scalar : Long) : mat2f {
// Float + Long evaluates in Float, so the scalar is rounded to single precision before it is
// added.
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] + scalar
}
return r
}
/**
 * Returns the result of the matrix subtraction [other] - this.
 */
operator fun minus(other : mat2l) : mat2f {
val r = mat2f()
mat2lminusmat2l(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] - this
 */
fun minusAssign(other : mat2l) : mat2l {
mat2lminusmat2lAssign(values,other.values)
return this
}
fun subtract(other : mat2l) : mat2l {
mat2lminusmat2lAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix subtraction this - scalar.
 */
operator fun minus(scalar : Long) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] - scalar
}
return r
}
/**
 * Returns the result of the matrix multiplication [other] * this.
 */
operator fun times(other : mat2l) : mat2f {
val r = mat2f()
mat2ltimesmat2l(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] * this
 */
fun timesAssign(other : mat2l) : mat2l {
mat2ltimesmat2lAssign(values,other.values)
return this
}
fun multiply(other : mat2l) : mat2l {
mat2ltimesmat2lAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix multiplication scalar * this.
 */
operator fun times(scalar : Long) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] * scalar
}
return r
}
/**
 * Returns the result of the matrix addition [other] + this.
 */
operator fun plus(other : mat2i) : mat2f {
val r = mat2f()
mat2lplusmat2i(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] + this
 */
fun plusAssign(other : mat2i) : mat2l {
mat2lplusmat2iAssign(values,other.values)
return this
}
fun add(other : mat2i) : mat2l {
mat2lplusmat2iAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix addition this + scalar.
 */
operator fun plus(scalar : Int) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] + scalar
}
return r
}
/**
 * Returns the result of the matrix subtraction [other] - this.
 */
operator fun minus(other : mat2i) : mat2f {
val r = mat2f()
mat2lminusmat2i(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] - this
 */
fun minusAssign(other : mat2i) : mat2l {
mat2lminusmat2iAssign(values,other.values)
return this
}
fun subtract(other : mat2i) : mat2l {
mat2lminusmat2iAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix subtraction this - scalar.
 */
operator fun minus(scalar : Int) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] - scalar
}
return r
}
/**
 * Returns the result of the matrix multiplication [other] * this.
 */
operator fun times(other : mat2i) : mat2f {
val r = mat2f()
mat2ltimesmat2i(r.values,values,other.values)
return r
}
/**
 * Computes this = [other] * this
 */
fun timesAssign(other : mat2i) : mat2l {
mat2ltimesmat2iAssign(values,other.values)
return this
}
fun multiply(other : mat2i) : mat2l {
mat2ltimesmat2iAssign(values,other.values)
return this
}
/**
 * Returns the result of the matrix multiplication scalar * this.
 */
operator fun times(scalar : Int) : mat2f {
val r = mat2f(this)
for(i in 0 until r.values.size) {
r.values[i] = r.values[i] * scalar
}
return r
}
/**
 * Returns the matrix multiplication vec2d * this.
 */
operator fun times(v : vec2d) : vec2d {
val r = vec2d()
mat2ltimesvec2d(r.values,values,v.values)
return r
}
/**
 * Returns the matrix multiplication vec2f * this.
 */
operator fun times(v : vec2f) : vec2f {
val r = vec2f()
mat2ltimesvec2f(r.values,values,v.values)
return r
}
/**
 * Returns the matrix multiplication vec2l * this.
 */
operator fun times(v : vec2l) : vec2l {
val r = vec2l()
mat2ltimesvec2l(r.values,values,v.values)
return r
}
/**
 * Returns the matrix multiplication vec2i * this.
 */
operator fun times(v : vec2i) : vec2l {
// An int vector is multiplied into a vec2l, so the result is stored with long entries.
val r = vec2l()
mat2ltimesvec2i(r.values,values,v.values)
return r
}
/**
 * These bodies are bound through JNI. Each needs a matching native symbol at call time, or the
 * call throws UnsatisfiedLinkError.
 */
}
