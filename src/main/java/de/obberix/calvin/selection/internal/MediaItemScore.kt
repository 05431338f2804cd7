/*
 * Computes one quality score per item: items without vision attributes score 0. Otherwise,
 * favorites and ratings of 5 or 4 score near 1, before aesthetics and face capture quality are
 * used.
 */
package de.obberix.calvin.selection.internal

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.faceCaptureQuality

internal fun MediaItem.score(): Float {
    val visionAttributes = this.visionAttributes
    var score = 0f
    if (visionAttributes != null) {
        val faces = visionAttributes.faces
        score = if (metadata.favorite || metadata.rating == 5) {
            1.0f
        } else if (metadata.rating == 4) {
            0.998f
        } else if (metadata.rating == -1) {
            // A rating of -1 keeps the score at 0 whatever the aesthetics are.
            score
        } else if (faces.isNullOrEmpty()) {
            visionAttributes.aestheticsScore ?: score
        } else {
            val faceQuality = faces.faceCaptureQuality
            val aestheticScore = visionAttributes.aestheticsScore ?: faceQuality
            // Face quality dominates the blend: aesthetics 0.5 and face quality 0.9 give 0.1 +
            // 0.72 = 0.82.
            aestheticScore * 0.2f + faceQuality * 0.8f
        }
    }

    return score
}
