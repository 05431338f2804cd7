/*
 * Square target shortcut; it stretches to size by size unless a mode is given.
 */
package de.obberix.calvin.vision.image

import android.graphics.Bitmap

fun Bitmap.scaled(size: Int, mode: ScaleMode = ScaleMode.FILL): Bitmap = scaled(size, size, mode)
