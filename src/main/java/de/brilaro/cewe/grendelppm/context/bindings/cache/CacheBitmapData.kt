/*
 * Keeps a decoded bitmap that has not yet been turned into an input, with its size read once at
 * construction; delete recycles it on the main thread.
 */
package de.brilaro.cewe.grendelppm.context.bindings.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class CacheBitmapData(
    val bitmap: Bitmap,
    override val originalWidth: Int,
    override val originalHeight: Int,
    override val bitmapROI: DoubleArray,
    override val revision: Any?
) : CacheData {
    override val bmpWidth = bitmap.width
    override val bmpHeight = bitmap.height

    override fun delete() {
        Handler(Looper.getMainLooper()).post {
            bitmap.recycle()
        }
    }
}
