/*
 * Common view of cached image data, either a raw bitmap or an uploaded input.
 */
package de.brilaro.cewe.grendelppm.context.bindings.cache

interface CacheData {
    val bmpWidth: Int
    val bmpHeight: Int
    val originalWidth: Int
    val originalHeight: Int
    val bitmapROI: DoubleArray
    val revision: Any?

    fun delete()
}
