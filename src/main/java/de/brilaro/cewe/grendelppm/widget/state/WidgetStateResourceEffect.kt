/*
 * Supplies a decoder that draws an area's image with that area's image effects applied on top.
 * build locks on the AreaImage and builds an inner WidgetStateResourceImage to get the data source
 * id and the base decoder. It hashes the effects and that id into a revision, and it replaces the
 * EffectDecoder only when that revision changes. The EffectDecoder passes size and pixel decoding
 * to the base decoder under the data source id, then runs a filter stack over the decoded bitmap.
 * build must run before revision or decoder are read.
 */
package de.brilaro.cewe.grendelppm.widget.state

import com.brilaro.wdg.filter.FilterSettings
import com.brilaro.wdg.filter.FilterStack

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DataSourcePoolProvider
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.util.calculateHash
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.property.Properties
import de.brilaro.wdg.android.AndroidBitmap

import std.datasource.DS
import std.datasource.DTO
import std.datasource.abstractions.dao.Id

class WidgetStateResourceEffect(private val areaImage: AreaImage) : WidgetStateResource {
    private val areaId = areaImage.area.id
    private val dsResource = WidgetStateResourceImage { areaImage.image }
    override var revision: Any? = null

    /**
     * Null until the inner image resource has resolved a data source id; otherwise the area id
     * plus ID_SUFFIX, so area "a1" gives "a1_effect".
     */
    override val id: String?
        get() = if (dsResource.id == null) null else "${areaId}$ID_SUFFIX"

    override lateinit var decoder: EffectDecoder

    override fun build(buildContext: BuildContext) {
        synchronized(areaImage) {
            dsResource.build(buildContext)
            // Without a data source id, build stops here and leaves revision and decoder as they
            // were.
            val dsId = dsResource.id ?: return
            // The hash covers both the effects list and the id, so a change to either gives a new
            // revision and so a new decoder.
            revision = calculateHash(0) {
                update(areaImage.imageEffects)
                update(dsId)
            }
            // An existing decoder is kept while its revision still matches, which avoids
            // rebuilding it on every build call.
            if (!this::decoder.isInitialized || decoder.revision != revision) {
                decoder = EffectDecoder(
                    dsId, areaImage.imageEffects?.mapNotNull { Properties.createCopy(it) },
                    dsResource.decoder, revision
                )
            }
        }
    }

    class EffectDecoder(
        private val dsId: String,
        private val effects: List<FilterSettings>?,
        private val imageDecoder: InputDecoder,
        var revision: Any?
    ) : InputDecoder {
        @Throws(InterruptedException::class, InputDecoderException::class)
        override fun decodeSize(id: String): DecodedSize {
            // The id argument is ignored; the size always comes from the base decoder under the
            // stored dsId.
            return imageDecoder.decodeSize(dsId)
        }

        @Throws(InterruptedException::class, InputDecoderException::class)
        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            val decodedImage = imageDecoder.decodeImage(dsId, width, height)
            // Effects are applied only when the base decoder is a DataSourcePoolProvider and the
            // effect list is non-empty; otherwise the plain decoded image is returned.
            if (imageDecoder is DataSourcePoolProvider) {
                if (!effects.isNullOrEmpty()) {
                    try {
                        with(imageDecoder as DataSourcePoolProvider) {
                            // Fetches the data source object for dsId from the pool and uses it as
                            // the origin of the filter stack.
                            val image = DS.get(dsp, Id.parse(dsId).get() as Id).getOrThrowCause { it }
                            with(FilterStack.createWithOrigin(dsp, image as DTO)) {
                                val ef = effects
                                // decodedImage itself is returned below, so the effects reach the
                                // caller only through changes that prepare and run make to its
                                // bitmap via this wrapper.
                                val bitmap = AndroidBitmap.wrap(decodedImage.bitmap)
                                prepare(ef, bitmap)
                                run(ef, bitmap)
                            }
                        }
                    } catch (t: Throwable) {
                        // Interrupt.rethrow gets the throwable first; anything it lets through is
                        // wrapped with the id and effect list.
                        Interrupt.rethrow(t)
                        throw InputDecoderException(
                            "Failed to decode Image $dsId with effects ${effects?.joinToString()}.",
                            t
                        )
                    }
                }
            }
            return decodedImage
        }
    }

    companion object {
        const val ID_SUFFIX = "_effect"
    }
}
