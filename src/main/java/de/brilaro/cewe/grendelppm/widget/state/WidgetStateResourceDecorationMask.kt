/*
 * Turns a black-and-white decoration mask into an alpha-only bitmap. An inner image resource
 * decodes the mask image and supplies the id. DecorationInputDecoder wraps that inner decoder and
 * recolors every decoded bitmap into ALPHA_8. Each build first builds the inner resource, and only
 * wraps it again when the inner decoder instance changes.
 */
package de.brilaro.cewe.grendelppm.widget.state

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.wdyppm.v1.AreaDecoration

class WidgetStateResourceDecorationMask(private val areaDecoration: AreaDecoration) : WidgetStateResource {
    override lateinit var decoder: DecorationInputDecoder

    /**
     * The lambda is read on every build, so a replaced mask on the decoration is picked up.
     */
    private val dsResource = WidgetStateResourceImage { areaDecoration.mask }

    override fun build(buildContext: BuildContext) {
        dsResource.build(buildContext)
        // Reusing the wrapper while the inner decoder is equal avoids creating a new Paint and
        // filter on each build.
        if (!this::decoder.isInitialized || decoder.imageDecoder != dsResource.decoder) {
            decoder = DecorationInputDecoder(dsResource.decoder)
        }

    }

    override val id: String?
        get() = dsResource.id

    /**
     * The black and white image is inverted into the alpha channel
     * by a single color filter matrix.
     */
    class DecorationInputDecoder(val imageDecoder: InputDecoder) : InputDecoder {
        /**
         * The last row sets alpha to A minus R. An opaque white pixel (R 255, A 255) becomes alpha
         * 0, and an opaque black pixel becomes alpha 255, so white areas turn transparent.
         */
        private val colorFilterPaint =
            Paint().apply {
                colorFilter = ColorMatrixColorFilter(
                    floatArrayOf(
                        1f, 0f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 1f, 0f, 0f,
                        -1f, 0f, 0f, 1f, 0f
                    )
                )
            }

        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            val (decodedWidth, decodedHeight, bitmap) = imageDecoder.decodeImage(id, width, height)
            // Actually only cares about the alpha channel
            val alphaMask = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ALPHA_8)
            Canvas(alphaMask).apply { drawBitmap(bitmap, 0f, 0f, colorFilterPaint) }
            // The original dimensions reported by the inner decoder are passed through unchanged;
            // only the bitmap is replaced.
            return DecodedImage(decodedWidth, decodedHeight, alphaMask)
        }

        override fun decodeSize(id: String): DecodedSize {
            return imageDecoder.decodeSize(id)
        }
    }

}
