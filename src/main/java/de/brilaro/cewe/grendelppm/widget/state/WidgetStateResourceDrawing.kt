/*
 * Renders a vector drawing, placed within a lead area, into bitmaps of whatever size is requested.
 * Build derives the id from the area id, and hashes the drawing, the lead area size and the
 * placement matrix into a revision. A new DrawingInputDecoder is only created when that hash
 * changes. The decoder reads the drawing from the project's data source pool on every decode call
 * and draws it onto a canvas scaled to the target bitmap. Its reported original size is always the
 * fixed nominal 10000 by 10000.
 */
package de.brilaro.cewe.grendelppm.widget.state

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DataSourcePoolProvider
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.bitmapSizeOfFitInside
import de.brilaro.cewe.grendelppm.util.calculateHash
import de.brilaro.cewe.grendelppm.util.readOrThrowCause
import de.brilaro.cewe.grendelppm.util.toAndroidMatrix
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.wacom.model.Drawing
import de.brilaro.wdg.android.AndroidCanvas

import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class WidgetStateResourceDrawing(
    leadArea: Area,
    private val areaDrawing: AreaDrawing,
) : WidgetStateResource {

    companion object {
        const val ID_SUFFIX = "_drawing"

        // Nominal original size reported for every drawing
        private val defaultOriginSize = DecodedSize(10000, 10000)
    }

    override lateinit var decoder: DrawingInputDecoder
    override var id: String? = null
    override var revision: Any? = null


    /**
     * Supplies the lead area's width and height, plus the matrix that places the drawing inside
     * the lead area.
     */
    private val drawingInLeadMatrix = WidgetStateMatrixAreaDrawingInLeadArea(leadArea, areaDrawing)

    override fun build(buildContext: BuildContext) {
        val drawing = areaDrawing.drawing
        // With no drawing, the id is cleared while the decoder and revision keep their previous
        // values.
        if (drawing == null) {
            id = null
            return
        }

        // Must run before the revision and decoder are computed, since both read the lead size and
        // matrix from it.
        drawingInLeadMatrix.build(buildContext)

        id = areaDrawing.area.id + "_drawing"

        // The matrix enters the hash through contentHashCode, so an equal matrix in a new array
        // still yields the same revision.
        revision = calculateHash { update(drawing);update(drawingInLeadMatrix.leadAreaWidth);update(drawingInLeadMatrix.leadAreaHeight);update(drawingInLeadMatrix.matrix.contentHashCode()) }
        // An unchanged hash keeps the existing decoder, so no new Android Matrix or decoder is
        // built.
        if (this::decoder.isInitialized && decoder.revision == revision) {
            return
        }

        // Nearest enclosing project scope
        var context: BuildContext? = buildContext
        var scope: BuildScopeProject? = null
        while (context != null) {
            if (context is BuildScopeProject) {
                scope = context
                break
            }
            context = context.parent
        }

        // Throws if no project scope exists or its image decoder is not a DataSourcePoolProvider.
        // The drawing value itself serves as the data source id.
        decoder = DrawingInputDecoder(
            (requireNotNull(scope).imageDecoder as DataSourcePoolProvider).dsp,
            drawing,
            drawingInLeadMatrix.matrix.toAndroidMatrix(),
            drawingInLeadMatrix.leadAreaWidth,
            drawingInLeadMatrix.leadAreaHeight,
            revision
        )
    }

    class DrawingInputDecoder(
        private val dsp: DataSourcePool,
        private val dsId: Id,
        private val drawingMatrix: Matrix,
        private val leadAreaWidth: Float,
        private val leadAreaHeight: Float,
        val revision: Any?,
    ) : InputDecoder {

        /**
         * The drawing is read from the pool again on each call, so every decode produces a fresh
         * bitmap.
         */
        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            try {
                val drawing = Drawing()
                dsp.readOrThrowCause(dsId, drawing::readFromStream)
                // For example, if a 200 by 100 lead area fits into 400 by 200 pixels, both scale
                // factors become 2.
                val (w, h) = bitmapSizeOfFitInside(leadAreaWidth, leadAreaHeight, width, height)
                val scale = w / leadAreaWidth
                val scale2 = h / leadAreaHeight
                val bitmap =
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Scaling before concat means drawing points pass through the placement matrix
                // first, into lead-area units, and are then scaled to pixels.
                canvas.scale(scale, scale2)
                canvas.concat(drawingMatrix)
                drawing.draw(AndroidCanvas(canvas))
                Interrupt.check()
                // The nominal size is reported rather than the bitmap size, matching decodeSize.
                return DecodedImage(defaultOriginSize.originalWidth, defaultOriginSize.originalHeight, bitmap)
            } catch (t: Throwable) {
                // Interrupt.rethrow sees the throwable first. Anything it lets through is wrapped
                // with the source id, requested size, area id and lead size.
                Interrupt.rethrow(t)
                throw InputDecoderException(
                    "Failed to decode Drawing $dsId in $width x $height for area $id within $leadAreaWidth x $leadAreaHeight",
                    t
                )
            }
        }

        /**
         * The same size is returned for any id, without reading the drawing.
         */
        override fun decodeSize(id: String): DecodedSize {
            return defaultOriginSize
        }
    }
}
