/*
 * Wraps an input created in a grendel context from a bitmap, reporting the input's own size as
 * bmpWidth and bmpHeight; delete frees that input.
 */
package de.brilaro.cewe.grendelppm.context.bindings.cache

import android.graphics.Bitmap
import de.brilaro.grendel.Context
import de.brilaro.grendel.integration.Input

class CacheInputData(
    val input: Input,
    override val originalWidth: Int,
    override val originalHeight: Int,
    override val bitmapROI: DoubleArray,
    override val revision: Any?,
) : CacheData {
    override val bmpWidth = input.width
    override val bmpHeight = input.height

    override fun delete() {
        input.delete()
    }

    companion object {
        private fun makeInput(context: Context, bitmap: Bitmap, bitmapROI: DoubleArray): Input {
            var sleep = 100L
            var e: Throwable? = null
            // Up to five attempts. Only failures whose message contains the marker text are
            // retried, each after a GC, finalization and a sleep of 100, 200, 400, 800 and then
            // 1600 ms; any other failure stops at once.
            for (i in 0..4) {
                try {
                    return context.createInput(bitmap, bitmapROI)
                } catch (t: Throwable) {
                    if (e == null) e = t
                    if (t.message?.contains("This should not happen!") == true) {
                        System.gc()
                        System.runFinalization()
                        Thread.sleep(sleep)
                        sleep *= 2
                    } else {
                        break
                    }
                }
            }
            // The first failure is rethrown, not the last, so the original cause is kept.
            throw e ?: RuntimeException("logic error")
        }

        fun fromBitmap(
            context: Context,
            bitmap: Bitmap,
            originalWidth: Int,
            originalHeight: Int,
            bitmapROI: DoubleArray,
            revision: Any?
        ): CacheInputData {
            val input = makeInput(context, bitmap, bitmapROI)
            return CacheInputData(
                input,
                originalWidth,
                originalHeight,
                bitmapROI,
                revision
            )
        }
    }
}
