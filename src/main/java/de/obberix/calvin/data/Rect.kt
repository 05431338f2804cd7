package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

/**
 * A rectangle given by its top left corner and its size; face boxes are normalized to 0..1 of the
 * image.
 */
data class Rect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    init {
        freeze()
    }

    val right: Float get() = left + width

    val bottom: Float get() = top + height

    /** The area covered, e.g. 0.25 for a box of half the image width and height. */
    val size: Float get() = width * height
}
