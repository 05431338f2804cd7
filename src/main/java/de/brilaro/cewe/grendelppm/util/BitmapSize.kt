/*
 * Immutable value pairing a bitmap's width and height as integers.
 */
package de.brilaro.cewe.grendelppm.util

data class BitmapSize(val bmpWidth: Int, val bmpHeight: Int)
