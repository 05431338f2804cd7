/*
 * Holds a feature vector of exactly 1280 floats, rejecting any other size, and compares prints:
 * distance is one minus cosine similarity, similarity reverses that, and isSimilar checks it
 * against a fixed threshold.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.cosineSimilarity
import de.obberix.calvin.internal.freeze
import kotlinx.serialization.Serializable

@Serializable
data class MobileNetFeaturePrint(val feature: List<Float>) : FeaturePrint() {
    init {
        require(feature.size == 1280) { "MobileNet feature vector requires a size of 1280 but was ${feature.size}." }
        freeze(this)
    }

    companion object {
        internal operator fun MobileNetFeaturePrint.minus(other: MobileNetFeaturePrint): Double =
            (1 - cosineSimilarity(this.feature, other.feature))

        /**
         * A null print or one of another type scores 0.0, so isSimilar is false for it.
         */
        private infix fun MobileNetFeaturePrint.similarity(other: FeaturePrint?): Double =
            if (other is MobileNetFeaturePrint) 1 - (this - other) else 0.0

        internal fun MobileNetFeaturePrint.isSimilar(other: FeaturePrint?): Boolean = (this similarity other) > 0.862
    }
}
