/*
 * Decodes inputs synchronously on the calling thread and hands them to the grendel context.
 * getBitmapSize and getBitmap both go through decodeSize, which keeps one decoder result per id in
 * a concurrent map. Failures stay in that map, so getRenderError can report them and
 * resetRenderError can drop them to allow a retry. When decoding fails, callers get a 1x1 size and
 * a shared transparent placeholder input instead of an exception.
 */
package de.brilaro.cewe.grendelppm.context.bindings

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderResult
import de.brilaro.grendel.integration.Input
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil

/**
 * ImmediateInputBindings is synchronous and blocking
 */
class ImmediateInputBindings(private val inputDecoder: InputDecoder) :
    ContextInputBindingsWithErrorCache() {

    /**
     * Holds one size result per id, success or failure; decodeImage overwrites an entry with a
     * failure when full decoding fails, so that id then fails in decodeSize too.
     */
    private val cache = ConcurrentHashMap<String, InputDecoderResult<DecodedSize>>()
    /**
     * Created on the first failure and reused for every later one; its 1x1 size matches what
     * getBitmapSize reports for failing ids.
     */
    private val dummyInput: Input by lazy {
        val b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.TRANSPARENT)
        context.createInput(b, doubleArrayOf(0.0, 0.0, 0.0, 0.0))
    }

    override fun resetRenderError() {
        cache.entries.removeAll { (_, v) -> v is InputDecoderResult.Failure }
    }

    override fun getRenderError(): RenderError? {
        val errors = cache.mapNotNull { (k, v) ->
            when (v) {
                is InputDecoderResult.Success -> null // no result
                is InputDecoderResult.Failure -> k to v.error
            }
        }
        return RenderError.fromErrorsOrNull(errors)
    }

    /**
     * getOrPut stores the wrapped result, so an id is decoded for size at most once until its
     * failure is reset; getOrThrow rethrows a stored failure on every call.
     */
    private fun decodeSize(id: String): DecodedSize {
        return cache.getOrPut(id) {
            InputDecoderResult.runCatching { inputDecoder.decodeSize(id) }
        }.getOrThrow()
    }

    override fun getBitmapSize(id: String, outDims: IntArray) {
        try {
            val size = decodeSize(id)
            outDims[0] = size.originalWidth
            outDims[1] = size.originalHeight
        } catch (e: InputDecoderException) {
            outDims[0] = 1
            outDims[1] = 1
        }
    }

    private fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
        var size = decodeSize(id)
        // Example: with an original of 4000x3000, a request for 800x600 decodes at 800x600, while
        // a request for 5000x600 exceeds the width and decodes at 4000x3000.
        if(width <= size.originalWidth && height <= size.originalHeight) {
            // decode at the requested size if it does not exceed the original size
            size = DecodedSize(width, height)
        }

        try {
            return inputDecoder.decodeImage(id, size.originalWidth, size.originalHeight)
        } catch (e: InputDecoderException) {
            cache[id] = InputDecoderResult.Failure(e)
            throw e
        }
    }

    override fun getBitmap(id: String, whOutputSize: DoubleArray, @Suppress("UNUSED_PARAMETER") inOut_ltrbRegion: DoubleArray): Input {
        // Fractional sizes round up, so 799.2 x 600.0 requests 800x600.
        val width = ceil(whOutputSize[0]).toInt()
        val height = ceil(whOutputSize[1]).toInt()
        val decodedImage: DecodedImage
        try {
            decodedImage = decodeImage(id, width, height)
        } catch (e: InputDecoderException) {
            return dummyInput
        }
        try {
            return context.createInput(
                decodedImage.bitmap,
                doubleArrayOf(0.0, 0.0, 0.0, 0.0)
            )
        } finally {
            // recycle decodedImage.bitmap on UI thread
            Handler(Looper.getMainLooper()).post {
                decodedImage.bitmap.recycle()
            }
        }
    }

    override fun delete() {
        cache.clear()
    }
}
