/*
 * Picks SvgInputDecoder or BitmapInputDecoder per id and forwards decodeSize and decodeImage to
 * it, while also exposing its DataSourcePool. Both decoders are created lazily, and the SVG one is
 * built on the first call because every dispatch asks it first.
 */
package de.brilaro.cewe.grendelppm.context.decoder

import de.brilaro.cewe.grendelppm.context.decoder.model.DataSourcePoolProvider
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.core.concurrent.Interrupt

import std.datasource.DataSourcePool

class ImageInputDecoder(
    override val dsp: DataSourcePool,
    val verifyInput: Boolean = false,
) :
    InputDecoder, DataSourcePoolProvider {

    private val bitmapInputDecoder by lazy { BitmapInputDecoder(dsp, verifyInput) }
    private val svgInputDecoder by lazy { SvgInputDecoder(dsp) }

    private fun getDecoder(id: String): InputDecoder {
        try {
            return if (svgInputDecoder.isSvg(id)) {
                svgInputDecoder
            } else {
                bitmapInputDecoder
            }
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            // Only failures of the SVG check, such as a failing display-name lookup, are wrapped
            // here; the chosen decoder wraps its own errors.
            throw InputDecoderException("Failed to get decoder for image $id", e)
        }
    }


    override fun decodeSize(id: String): DecodedSize {
        return getDecoder(id).decodeSize(id)
    }

    override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
        return getDecoder(id).decodeImage(id, width, height)
    }

}
