/*
 * Exposes an area's SVG as an image resource. build() takes the SVG and style sheet as JSON
 * together with the area's inner matrix, hashes them, and replaces the decoder only when the hash
 * changes. The decoder delegates to an SvgInputDecoder that reads from the data source pool of the
 * nearest enclosing project scope.
 */
package de.brilaro.cewe.grendelppm.widget.state

import android.graphics.Matrix

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.SvgInputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.calculateHash
import de.brilaro.cewe.grendelppm.util.innerAndroidMatrix
import de.brilaro.cewe.wdyppm.v1.AreaSVG

import std.datasource.DataSourcePool

/**
 * Resource that renders the SVG of an area, transformed by the inner matrix of the area.
 */
class WidgetStateResourceSVG(
    private val areaSVG: AreaSVG
) : WidgetStateResource {
    companion object {
        const val ID_SUFFIX = "_svg"
    }

    override var id: String? = null

    override lateinit var decoder: InputDecoder
    override var revision: Any? = null

    override fun build(buildContext: BuildContext) {
        // Builds that share the same AreaSVG run one at a time.
        synchronized(areaSVG) {
            // Without an SVG the id becomes null, and the existing decoder and revision are left
            // as they are.
            val svg = areaSVG.svg?.toJson() ?: run {
                id = null
                return
            }
            id = areaSVG.area.id + ID_SUFFIX

            val innerMatrix = areaSVG.innerAndroidMatrix
            val styleSheet = areaSVG.styleSheet?.toJson()

            // the revision is a hash over the svg source, the inner matrix and the style sheet
            val currentHash = calculateHash {
                update(svg)
                update(innerMatrix)
                update(styleSheet)
            }

            // Any revision that is not an Int, such as the initial null, counts as changed and
            // forces a new decoder.
            if (!::decoder.isInitialized || revision !is Int || currentHash != revision) {
                revision = currentHash

                decoder = Decoder(getDsp(buildContext), svg, innerMatrix, styleSheet)
            }
        }
    }

    private fun getDsp(buildContext: BuildContext): DataSourcePool {
        // walk up the build contexts until the project scope is found
        var context: BuildContext? = buildContext
        while (context != null && context !is BuildScopeProject) {
            context = context.parent
        }
        // Throws IllegalArgumentException if no project scope lies above buildContext; the cast
        // below throws if the scope's image decoder is not an ImageInputDecoder.
        val scope = requireNotNull(context as BuildScopeProject?)
        return (scope.imageDecoder as ImageInputDecoder).dsp
    }

    /**
     * dsId holds the SVG JSON, and both methods pass it to the delegate in place of the id they
     * receive.
     */
    private class Decoder(dsp: DataSourcePool, val dsId: String, innerMatrix: Matrix, styleSheet:String?) : InputDecoder {
        val delegate = SvgInputDecoder(dsp, innerMatrix,styleSheet)

        @Throws(InputDecoderException::class, InterruptedException::class)
        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            return delegate.decodeImage(dsId, width, height)
        }

        override fun decodeSize(id: String): DecodedSize {
            return delegate.decodeSize(dsId)
        }
    }
}
