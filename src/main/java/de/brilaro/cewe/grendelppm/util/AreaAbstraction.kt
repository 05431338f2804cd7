package de.brilaro.cewe.grendelppm.util

/**
 * An area seen through one of its abstractions (image, text, SVG ...).
 */
interface AreaAbstraction<T> {
    val abstraction: T
}
