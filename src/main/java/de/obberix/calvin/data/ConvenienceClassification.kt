/*
 * Wraps one confidence value that is checked at construction to lie in 0..1, with equality and
 * hashing based on that float.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

/**
 * @param confidence Convenience of the asset.
 */
class ConvenienceClassification(
    val confidence: Float
) {
    init {
        // NaN fails every comparison, so it is rejected here along with values outside the range.
        require(confidence in 0.0f..1.0f) {
            "Confidence must be in 0.0..1.0 but was $confidence."
        }

        freeze()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConvenienceClassification) return false

        if (!confidence.equals(other.confidence)) return false

        return true
    }

    override fun hashCode(): Int {
        return confidence.hashCode()
    }

    override fun toString(): String {
        return "ConvenienceClassification(confidence=$confidence)"
    }
}
