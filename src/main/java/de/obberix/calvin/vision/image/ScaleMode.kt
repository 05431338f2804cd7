/*
 * Holds the resize modes used by scaled, along with a helper that picks fit or fill.
 */
package de.obberix.calvin.vision.image

import kotlin.math.min

enum class ScaleMode {
    FILL,
    ASPECT_FIT,
    ASPECT_FILL;

    companion object {
        /**
         * Returns fit only when fitting keeps both sides at least the minimums, and fill
         * otherwise; minScale can exceed 1.
         */
        fun aspectFitOrFill(targetWidth: Int, targetHeight: Int, width: Int, height: Int, minWidth: Int, minHeight: Int): ScaleMode {
            val minScale = min(targetWidth / width.toFloat(), targetHeight / height.toFloat())
            val scaledWidth = (width * minScale).toInt()
            val scaledHeight = (height * minScale).toInt()
            return if (scaledWidth >= minWidth && scaledHeight >= minHeight) ASPECT_FIT else ASPECT_FILL
        }
    }
}
