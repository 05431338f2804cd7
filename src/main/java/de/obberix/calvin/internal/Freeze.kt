package de.obberix.calvin.internal

/**
 * Kotlin/Native freezing, for the objects calvin shares between threads. The JVM shares objects as
 * they are, so the receiver is returned unchanged.
 */
internal fun <T> T.freeze(): T = this

/** The same, called with the object as argument. */
@JvmName("freezeValue")
internal fun <T> freeze(value: T): T = value.freeze()
