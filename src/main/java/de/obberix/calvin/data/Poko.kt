package de.obberix.calvin.data

/**
 * Marks classes whose equals, hashCode and toString the Poko compiler plugin generates from the
 * primary constructor properties.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class Poko
