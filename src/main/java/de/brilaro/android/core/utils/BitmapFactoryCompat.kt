/*
 * Turns a drawable resource into a Bitmap, drawing drawables that are not bitmap-backed onto a new
 * ARGB_8888 bitmap at their intrinsic size.
 */
package de.brilaro.android.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object BitmapFactoryCompat {
    private fun createNewBitmapFromDrawable(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Bounds are changed for the draw and restored afterwards. Holding the lock stops another
        // caller from seeing or changing the bounds in between.
        synchronized(drawable) {
            // copy, because the drawable may hand out its own bounds instance
            val bounds = drawable.copyBounds()
            drawable.setBounds(0, 0, width, height)
            drawable.draw(Canvas(bitmap))
            drawable.bounds = bounds
        }
        return bitmap
    }

    @JvmStatic
    fun decodeResourceReuseExisting(context: Context, resId: Int): Bitmap {
        val drawable: Drawable = checkNotNull(context.getDrawable(resId))
        when {
            // Returns the drawable's own bitmap, so the caller shares it.
            drawable is BitmapDrawable -> return drawable.bitmap
            else -> return createNewBitmapFromDrawable(drawable)
        }
    }

    @JvmStatic
    fun decodeResource(context: Context, resId: Int) : Bitmap {
        // BitmapFactory returns null for resources it cannot decode, and only then is the drawable
        // rasterised.
        return BitmapFactory.decodeResource(context.resources, resId) ?: createNewBitmapFromDrawable(context.getDrawable(resId)!!)
    }
}
