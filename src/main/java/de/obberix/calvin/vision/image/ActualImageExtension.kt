/*
 * Resizes a bitmap toward a target width and height in one of three modes. FILL stretches to the
 * exact size; ASPECT_FIT scales uniformly so the whole image fits, so one side may end up smaller
 * than the target. ASPECT_FILL scales uniformly to cover the target and draws into a bitmap of
 * exactly the target size, cropping the overflow.
 */
@file:JvmName("ActualImageExtension")

package de.obberix.calvin.vision.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

fun Bitmap.scaled(width: Int, height: Int, mode: ScaleMode): Bitmap {
    val source = this
    // The receiver itself is returned, not a copy.
    if (width == source.width && height == source.height)
        return source

    return when (mode) {
        ScaleMode.FILL -> {
            Bitmap.createScaledBitmap(source, width, height, false)
        }
        ScaleMode.ASPECT_FIT -> {
            // Example: 400x200 into 300x300 gives s = 0.75, so the result is 300x150.
            val s = min(width / source.width.toFloat(), height / source.height.toFloat())
            Bitmap.createScaledBitmap(source,  (s * source.width).toInt(), (s * source.height).toInt(), false)
        }
        ScaleMode.ASPECT_FILL -> {
            // Example: 400x200 into 300x300 gives s = 1.5 and 600x300; 300 pixels overflow
            // horizontally, so the image shifts left by 150.
            val s = max(width / source.width.toFloat(), height / source.height.toFloat())
            val sw = (s * source.width).toInt()
            val sh = (s * source.height).toInt()
            val matrix = Matrix()
            matrix.setScale(sw / source.width.toFloat(), sh / source.height.toFloat())
            // Centers the overflow on the overflowing side so it is cropped equally from both ends.
            if (sw - width > sh - height) {
                matrix.postTranslate(0.5f * (width - sw), 0f)
            } else {
                matrix.postTranslate( 0f, 0.5f * (height - sh))
            }
            val bi = Bitmap.createBitmap(width, height, source.config!!)
            val c = Canvas(bi)
            c.drawBitmap(source, matrix, Paint())
            bi
        }
    }
}
