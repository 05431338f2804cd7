/*
 * Contract shared by the decoders: decodeImage renders an id at a requested width and height, and
 * decodeSize reports the source dimension; failures surface as InterruptedException or
 * InputDecoderException.
 */
package de.brilaro.cewe.grendelppm.context.decoder

import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException

interface InputDecoder {
    @Throws(InterruptedException::class, InputDecoderException::class)
    fun decodeImage(
        id: String,
        width: Int,
        height: Int,
    ): DecodedImage

    @Throws(InterruptedException::class, InputDecoderException::class)
    fun decodeSize(id: String): DecodedSize
}
