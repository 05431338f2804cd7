/*
 * Renders one area's refinement gradient as a bitmap. build() builds the rect and refinement
 * states, records the refinement type, rect size and gradient pattern size, and replaces the
 * GradientDecoder only when that record changes. The decoder fills a bitmap with a repeating
 * linear gradient whose colours depend on the refinement type. Both id and revision read the
 * decoder, so build() must run before either is read.
 */
package de.brilaro.cewe.grendelppm.widget.state

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

import androidx.core.graphics.withScale

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.util.bitmapSizeOfFitInside
import de.brilaro.cewe.wdyppm.v1.RefinementColors
import de.brilaro.cewe.wdyppm.v1.RefinementType

open class WidgetStateResourceRefinementGradient(
    private val areaId: String,
    private val rect: WidgetStateRectGradient,
    private val refinement: WidgetStateRefinement
) : WidgetStateResource {
    companion object {
        const val ID_SUFFIX = "_refinementGradient"

        /**
         * Reported as the original size by decodeImage and decodeSize, whatever the rect or bitmap
         * size.
         */
        private val defaultOriginSize = DecodedSize(10_000, 10_000)
    }

    /**
     * Null while the refinement type is NONE; otherwise area "a1" yields "a1,_refinementGradient".
     */
    override val id: String?
        get() = if (decoder.revision.refinementType == RefinementType.NONE) null else "$areaId,$ID_SUFFIX"

    /**
     * A data class, so equality compares all five fields, which is how build() detects a change.
     */
    data class RefinementResourceRevision(
        var refinementType: RefinementType = RefinementType.NONE,
        var rectWidth: Double = 0.0,
        var rectHeight: Double = 0.0,
        var gradientPatternWidth: Double = 0.0,
        var gradientPatternHeight: Double = 0.0
    )

    private var tmpRevision = RefinementResourceRevision()

    override lateinit var decoder: GradientDecoder
    override val revision: Any
        get() {
            return decoder.revision
        }

    /**
     * The child states are built first so that their type, size and pattern size are current when
     * copied below.
     */
    override fun build(buildContext: BuildContext) {
        rect.build(buildContext)
        refinement.build(buildContext)

        tmpRevision.also {
            it.refinementType = refinement.refinementType
            it.rectWidth = rect.width.toDouble()
            it.rectHeight = rect.height.toDouble()
            it.gradientPatternWidth = rect.gradientPatternWidth
            it.gradientPatternHeight = rect.gradientPatternHeight
        }

        if (!::decoder.isInitialized
            || decoder.revision != tmpRevision
        ) {
            // A copy is stored because tmpRevision is refilled on every build(); sharing it would
            // make the comparison above always equal, so the decoder would never be replaced.
            decoder = GradientDecoder(tmpRevision.copy())
        }
    }

    class GradientDecoder(val revision: RefinementResourceRevision) : InputDecoder {
        /**
         * Created once per decoder because its revision never changes. Colours are spaced evenly
         * because the positions are null, and REPEAT tiles the pattern across a larger rect.
         */
        private val refinementPaint: Paint by lazy {
            Paint().also {
                it.isAntiAlias = true
                val refinementColors = RefinementColors.getRefinementColors(revision.refinementType)
                val pattern = LinearGradient(
                    0.0f,
                    0.0f,
                    revision.gradientPatternWidth.toFloat(),
                    revision.gradientPatternHeight.toFloat(),
                    refinementColors,
                    null,
                    Shader.TileMode.REPEAT
                )
                it.shader = pattern
            }
        }

        /**
         * Draws in rect coordinates scaled to the bitmap. For example, a 200x100 rect in a 100x50
         * bitmap gives a scale of 0.5 on both axes, so the gradient keeps its proportions relative
         * to the rect. The id argument is not used.
         */
        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            val (bitmapWidth, bitmapHeight) = bitmapSizeOfFitInside(
                revision.rectWidth,
                revision.rectHeight,
                width,
                height
            )

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // the bitmap has not the full size, so we need to scale it:
            val scaleX = bitmapWidth / revision.rectWidth
            val scaleY = bitmapHeight / revision.rectHeight

            // this is create the gradient image with an infinite texture pattern
            canvas.withScale(scaleX.toFloat(), scaleY.toFloat()) {
                drawRect(
                    0f,
                    0f,
                    revision.rectWidth.toFloat(),
                    revision.rectHeight.toFloat(),
                    refinementPaint
                )
            }
            return DecodedImage(
                defaultOriginSize.originalWidth,
                defaultOriginSize.originalHeight,
                bitmap
            )
        }

        override fun decodeSize(id: String): DecodedSize {
            return defaultOriginSize
        }

    }
}
