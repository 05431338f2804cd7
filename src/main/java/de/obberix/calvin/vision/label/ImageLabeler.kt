package de.obberix.calvin.vision.label

import android.graphics.Bitmap
import de.obberix.calvin.data.Label

/**
 * Finds labels (what the image shows) in a bitmap.
 */
interface ImageLabeler {
    suspend fun process(bitmap: Bitmap): List<Label>
}
