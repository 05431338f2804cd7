/*
 * Renders an SVG document from a DataSourcePool into a bitmap and detects SVG inputs.
 * decodeImageSvg opens the document inside an SVGInputBinding, applies an optional stylesheet,
 * fits the document size into the requested box, and draws through an ImageOutputContext whose
 * matrix combines that scale with innerMatrix. Both decodeImage and decodeSize report the fixed
 * defaultOriginSize, not the document's own size. isSvg decides by file extension, first of the id
 * and then of the display name.
 */
package de.brilaro.cewe.grendelppm.context.decoder

import android.graphics.Matrix

import androidx.core.graphics.scaleMatrix

import de.brilaro.bellerophonjni.api.ImageOutputContext
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.util.bitmapSizeOfFitInside
import de.brilaro.cewe.grendelppm.util.readOrLogFileContentAndThrowCause
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.svg.OutputContext
import de.brilaro.svg.SVGDocument
import de.brilaro.svg_binding.SVGInputBinding

import std.datasource.DS
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.Id

class SvgInputDecoder(
    private val dsp: DataSourcePool,
    private val innerMatrix: Matrix = identityMatrix,
    private val styleSheet: String? = null,
) : InputDecoder {

    companion object {
        /**
         * Reported as the original size by every call of this class, whatever the real document
         * dimension is.
         */
        private val defaultOriginSize = DecodedSize(10000, 10000)
        /**
         * A single Matrix instance is shared as the default by every decoder; the render path only
         * passes it to preConcat, which leaves it unchanged.
         */
        private val identityMatrix = Matrix()

        private fun decodeImageSvg(
            dsp: DataSourcePool,
            dsId: Id,
            width: Int,
            height: Int,
            innerMatrix: Matrix,
            styleSheet: String?,
        ): DecodedImage {
            return SVGInputBinding(dsp).use { svgInputBinding ->
                dsp.readOrLogFileContentAndThrowCause(dsId, ::SVGDocument)
                    .use { doc ->
                        Interrupt.check()

                        // Stylesheets are applied in both cases; only a non-null sheet is passed,
                        // together with the input binding.
                        if (styleSheet == null) {
                            doc.applyStylesheets(null)
                        } else {
                            doc.applyStylesheets(svgInputBinding, styleSheet)
                        }

                        val (originWidth, originHeight) = doc.documentSize()

                        val sizeTuple = bitmapSizeOfFitInside(
                            originWidth,
                            originHeight,
                            width,
                            height
                        )
                        val targetWidth = sizeTuple.component1()
                        val targetHeight = sizeTuple.component2()

                        // If bitmapSizeOfFitInside yields 400 x 200 for a 200 x 100 document, both
                        // factors come out 2.0.
                        val scaleX = targetWidth.toFloat() / originWidth.toFloat()
                        val scaleY = targetHeight.toFloat() / originHeight.toFloat()

                        ImageOutputContext(targetWidth, targetHeight, ImageOutputContext.ColorFormat.RGBA).use { ctx ->
                            Interrupt.check()
                            // scale to the target size, then apply the inner matrix supplied by the caller
                            var v = scaleMatrix(scaleX, scaleY)
                            v = Matrix(v) // copy of the scale matrix
                            // preConcat places innerMatrix before the scale, so drawing
                            // coordinates pass through innerMatrix first and are then scaled to
                            // the target size.
                            v.preConcat(innerMatrix)
                            ctx.setMatrix(v)
                            OutputContext(ctx, svgInputBinding).use { outCtx ->
                                doc.render(outCtx)
                            }
                            Interrupt.check()
                            // This return leaves decodeImageSvg from inside the inline use blocks;
                            // the bitmap is created before the context, document and binding are
                            // closed.
                            return DecodedImage(
                                defaultOriginSize.originalWidth,
                                defaultOriginSize.originalHeight,
                                ctx.createBitmap()
                            )
                        }
                    }
            }
        }
    }

    override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
        try {
            val dsId = Id.parse(id).get()
            return decodeImageSvg(dsp, dsId, width, height, innerMatrix, styleSheet)
        } catch (e: Throwable) {
            Interrupt.rethrow(e)
            throw InputDecoderException("Failed to decode SVG $id in $width x $height", e)
        }
    }

    fun isSvg(id: String): Boolean {
        // An id that cannot be parsed is simply not SVG, and no exception is raised.
        val dsId: Id? = Id.parse(id).asNullable()
        if (dsId == null) {
            return false
        }

        // first check the file extension of the id
        if (dsId.lastSegment.endsWith(".svg", true)) {
            return true
        }

        // otherwise check the file extension of the display name
        val name = DS.get(dsp, dsId).get()[DTDisplayName::class.java]
        if (name.get("").endsWith(".svg", true)) {
            return true
        }

        return false
    }

    override fun decodeSize(id: String): DecodedSize {
        // Returns without reading the id or the document.
        return defaultOriginSize
    }
}
