/*
 * Routes decoding to whichever InputDecoder was registered for the exact id string. The decoders
 * are kept in a ConcurrentHashMap so that registration and lookup may happen on different threads.
 * An id that was never registered fails with IllegalStateException, which the decode methods wrap,
 * log and rethrow.
 */
package de.brilaro.cewe.grendelppm.context.decoder

import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.core.concurrent.Interrupt

import java.util.concurrent.ConcurrentHashMap

import org.slf4j.LoggerFactory

class DelegateInputDecoder : InputDecoder {
    private val delegates = ConcurrentHashMap<String, InputDecoder>()

    private operator fun get(idWithRevision: String): InputDecoder {
        return delegates[idWithRevision] ?: throw IllegalStateException("No InputDecoder registered for id: $idWithRevision")
    }

    override fun decodeImage(
        id: String,
        width: Int,
        height: Int,
    ): DecodedImage {
        try {
            // The whole id string serves as the key and is passed on unchanged to the delegate.
            return get(id).decodeImage(id, width, height)
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            val ex = InputDecoderException("Failed to decode delegate image $id in $width x $height", e)
            // Logs and still throws, so the caller sees the same exception that was recorded.
            LoggerFactory.getLogger(DelegateInputDecoder::class.java).error("", ex)
            throw ex
        }
    }

    override fun decodeSize(id: String): DecodedSize {
        try {
            return get(id).decodeSize(id)
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            val ex = InputDecoderException("Failed to decode size of delegate image $id", e)
            LoggerFactory.getLogger(DelegateInputDecoder::class.java).error("", ex)
            throw ex
        }
    }

    fun register(resourceWithNonNullId: WidgetStateResource) {
        // A null id throws from requireNotNull; registering the same id again replaces the
        // previous decoder.
        delegates[requireNotNull(resourceWithNonNullId.id)] = resourceWithNonNullId.decoder
    }
}
