/*
 * Builds easing functions that map a progress value t to a shaped value in the requested scalar
 * type. Each enum entry shapes t differently and boxes the result as a Double. A reflected
 * xxxValue method on Double then converts it to the target type, looked up through
 * ReflectionTables with the same key arguments for every entry.
 */
package de.brilaro.android_native.vut_jni.animation

import java.lang.reflect.Method

import kotlin.math.PI
import kotlin.math.sin

enum class Interpolator {
	Linear {
		override fun <T> make(clazz: Class<T>): (Double) -> T {
			val refl = ReflectionTables.getOrPut(Interpolator::class.java, 0, clazz) { Reflections(clazz) }
			val block = { t: Double ->
				@Suppress("UNCHECKED_CAST")
				refl.toScalar.invoke(t) as T
			}
			return block
		}
	},
	/**
	 * At t = 0.5 this gives 0.25.
	 */
	Quadratic {
		override fun <T> make(clazz: Class<T>): (Double) -> T {
			val refl = ReflectionTables.getOrPut(Interpolator::class.java, 0, clazz) { Reflections(clazz) }
			val block = { t: Double ->
				@Suppress("UNCHECKED_CAST")
				refl.toScalar.invoke(t * t) as T
			}
			return block
		}
	},
	/**
	 * At t = 0.5 this gives 0.125.
	 */
	Cubic {
		override fun <T> make(clazz: Class<T>): (Double) -> T {
			val refl = ReflectionTables.getOrPut(Interpolator::class.java, 0, clazz) { Reflections(clazz) }
			val block = { t: Double ->
				@Suppress("UNCHECKED_CAST")
				refl.toScalar.invoke(t * t * t) as T
			}
			return block
		}
	},
	/**
	 * Maps 0 to 0 and 1 to sin(π/2) = 1; at t = 0.5 it gives about 0.707.
	 */
	Sinusoidal {
		override fun <T> make(clazz: Class<T>): (Double) -> T {
			val refl = ReflectionTables.getOrPut(Interpolator::class.java, 0, clazz) { Reflections(clazz) }
			val block = { t: Double ->
				@Suppress("UNCHECKED_CAST")
				refl.toScalar.invoke(sin(t * PI / 2)) as T
			}
			return block
		}
	};

	abstract fun <T> make(clazz: Class<T>): ((Double) -> T)

	// converts a boxed Double into the given scalar type, e.g. floatValue()
	private class Reflections(scalar: Class<*>) {
		// For the primitive float class the name is "float", which resolves to Double.floatValue.
		val toScalar: Method = Double::class.javaObjectType.getMethod("${scalar.name.toLowerCase()}Value")
	}
}
