/*
 * Turns a data-source id string into a DecodedImage or DecodedSize for raster images. decodeImage
 * parses the id, reads the dimension through UtilBitmap.getRotatedDimension, then hands pixel
 * loading to a pluggable BitmapProvider, with an Interrupt check between the steps. Two providers
 * are nested here: BitmapFitInside, the default, and BitmapCropCenter, which sizes its request
 * from a fixed aspect ratio. Every failure in the public methods goes through Interrupt.rethrow
 * first and is otherwise wrapped in InputDecoderException.
 */
package de.brilaro.cewe.grendelppm.context.decoder

import android.graphics.Bitmap

import com.brilaro.wdg.UtilBitmap

import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.util.bitmapSizeOfFitInside
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.wdg.android.AndroidGraphics

import std.datasource.DSHandle
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.Id

/**
 * verifyInput only reaches decodeSize; decodeImage always looks up the dimension with verification
 * switched off.
 */
open class BitmapInputDecoder(
    private val dsp: DataSourcePool,
    private val verifyInput: Boolean = false,
    private val bitmapProvider: BitmapProvider = BitmapFitInside(),
) : InputDecoder {

    override fun decodeImage(
        id: String,
        width: Int,
        height: Int,
    ): DecodedImage {
        try {
            val dsId = Id.parse(id).get()
            val size = decodeSizeByDataSourceId(dsId, false)

            Interrupt.check()
            // The requested width and height go to the provider unchanged, while the returned size
            // still describes the source image, not this bitmap.
            val bitmap = bitmapProvider(dsp, dsId, width, height)
            Interrupt.check()

            return DecodedImage(size.originalWidth, size.originalHeight, bitmap)
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            throw InputDecoderException("Failed to decode image $id in $width x $height", e)
        }
    }


    /**
     * The parameter shadows the field so each caller picks its own verification; getOrThrowCause
     * throws on failure instead of returning an empty result.
     */
    private fun decodeSizeByDataSourceId(dsId: Id, verifyInput: Boolean): DecodedSize {
        val decodedSize = UtilBitmap.getRotatedDimension(
            AndroidGraphics.getInstance(),
            dsp,
            dsId,
            VFS.getCache(),
            verifyInput
        ).getOrThrowCause { it }
        return DecodedSize(decodedSize.width, decodedSize.height)
    }


    override fun decodeSize(id: String): DecodedSize {
        try {
            return decodeSizeByDataSourceId(Id.parse(id).get(), verifyInput)
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            throw InputDecoderException("Failed to decode size of image $id", e)
        }
    }

    interface BitmapProvider {

        operator fun invoke(
            dsHandle: DSHandle,
            id: Id,
            width: Int,
            height: Int,
        ): Bitmap
    }

    /**
     * Loads the image which fits inside the given dimension
     */
    class BitmapFitInside : BitmapProvider {
        override fun invoke(dsHandle: DSHandle, id: Id, width: Int, height: Int): Bitmap {
            return AndroidGraphics.meetImageAndroid(dsHandle, id, width, height)
        }
    }

    /**
     * Loads an image, that fits to the given aspect ratio. The aspect is always kept and the image
     * cropped to the given desired aspect ratio. The center of the image is always kept and displayed.
     * The desired aspect ratio is defined by [aspectRatio]
     */
    class BitmapCropCenter(private val aspectRatio: Double) : BitmapProvider {
        /**
         * bitmapSizeOfFitInside receives aspectRatio and 1.0 in the slots where SvgInputDecoder
         * passes the document width and height, so the crop box comes from the ratio alone and the
         * real image shape is not read.
         */
        override fun invoke(dsHandle: DSHandle, id: Id, width: Int, height: Int): Bitmap {
            // assume that input image is 1 : 1
            val ratio = 1.0
            val (bmpWidth, bmpHeight) = bitmapSizeOfFitInside(aspectRatio, ratio, width, height)

            return AndroidGraphics.sliceImageAndroid(
                dsHandle,
                id,
                bmpWidth,
                bmpHeight
            )
        }
    }
}
