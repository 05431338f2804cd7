package de.brilaro.cewe.grendelppm.util

import de.brilaro.grendel.xml.Geometry
import de.brilaro.grendel.xml.Image

/**
 * Colours of a surface as ARGB ints; a surface colour tints what is drawn on it.
 */
object SurfaceColor {
    /**
     * Multiplies the channels, alpha included; e.g. white times a half transparent red gives the
     * half transparent red.
     */
    @JvmStatic
    fun multiplyColors(a: Int, b: Int): Int {
        var result = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val c = ((a ushr shift) and 0xFF) * ((b ushr shift) and 0xFF) / 255
            result = result or (c shl shift)
        }
        return result
    }
}

private fun channel(argb: Int, shift: Int): Float = ((argb ushr shift) and 0xFF) / 255f

fun setStrokeColor(geometry: Geometry, argb: Int) =
    geometry.setStrokeColor(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24))

fun setFillColor(geometry: Geometry, argb: Int) =
    geometry.setFillColor(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24))

fun Image.setSurfaceColor(argb: Int) =
    setSurfaceColor(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24))
