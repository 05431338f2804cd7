package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

/**
 * AI attributes for an image.
 *
 * The Confidence value ranges between 0 and 1. The closer the value is to 1, the more likely it is for the attribute
 * to apply to the asset.
 *
 * @param aestheticsScore Indicates the degree to which the given asset is considered pleasant to look at.
 * @param convenienceClassification Attempts to detect screenshots and non-media scans like receipts, whiteboards,
 * documents, and storefronts.
 * @param aestheticsAttributes Info about the aesthetic characteristics of the asset. The aesthetic characteristics are
 * found by looking for attributes such as color harmony, depth of field, lighting, and object emphasis, and gives each
 * a normalized value within the range [-1, 1]. Whether an attribute is strong or weak is determined by its distance
 * from zero. 1 and -1 indicate the highest or lowest degree of that attribute, and 0 has no effect on the image.
 * @param featurePrint The feature print for this asset.
 */
class AiAttributes(
    val aestheticsScore: Float,
    val convenienceClassification: ConvenienceClassification,
    val aestheticsAttributes: AestheticsAttributes,
    val featurePrint: FeaturePrint
) {

    /**
     * Only aestheticsScore is range-checked here. The nested classification and aesthetics
     * attributes check their own ranges in their constructors.
     */
    init {
        // The range is closed, so 0.0 and 1.0 are both accepted. NaN is rejected.
        require(aestheticsScore in 0.0f..1.0f) {
            "AestheticsScore must be in 0.0..1.0 but was $aestheticsScore."
        }

        freeze()
    }

    /**
     * Structural equality over all four fields. The nested values are compared through their own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiAttributes) return false

        if (!aestheticsScore.equals(other.aestheticsScore)) return false
        if (convenienceClassification != other.convenienceClassification) return false
        if (aestheticsAttributes != other.aestheticsAttributes) return false
        if (featurePrint != other.featurePrint) return false

        return true
    }

    /**
     * Uses the same fields in the same order as equals.
     */
    override fun hashCode(): Int {
        var result = aestheticsScore.hashCode()
        result = 31 * result + convenienceClassification.hashCode()
        result = 31 * result + aestheticsAttributes.hashCode()
        result = 31 * result + featurePrint.hashCode()
        return result
    }

    override fun toString(): String {
        return "AiAttributes(aestheticsScore=$aestheticsScore, convenienceClassification=$convenienceClassification, aestheticsAttributes=$aestheticsAttributes, featurePrint=$featurePrint)"
    }

}
