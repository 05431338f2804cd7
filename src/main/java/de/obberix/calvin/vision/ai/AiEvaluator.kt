package de.obberix.calvin.vision.ai

import android.graphics.Bitmap
import de.obberix.calvin.data.AiAttributes

/**
 * Rates a bitmap: aesthetics, convenience and its feature print.
 */
interface AiEvaluator {
    suspend fun process(bitmap: Bitmap): AiAttributes
}
