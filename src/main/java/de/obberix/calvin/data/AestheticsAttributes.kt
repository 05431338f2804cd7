package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The AestheticsAttributes type contains info about the aesthetic characteristics of the asset. The aesthetic
 * characteristics are found by looking for attributes such as color harmony, depth of field, lighting, and object
 * emphasis, and gives each a normalized value within the range [-1, 1]. Whether an attribute is strong or
 * weak is determined by its distance from zero. 1 and -1 indicate the highest or lowest degree of that attribute,
 * and 0 has no effect on the image.
 *
 * @param colorHarmony The degree to which the color choices along the color wheel work well together.
 * @param depthOfField The degree to which the focal point emphasizes the subject against the background.
 * @param goodLighting The degree to which the image contains proper exposure and contrast.
 * @param interestingContent The degree to which the image contains interesting items.
 * @param objectEmphasis The degree to which the image is cluttered or simple.
 * @param vividColors The degree to which the tones within an image stand out from one another.
 */
class AestheticsAttributes(
    val colorHarmony: Float,
    val depthOfField: Float,
    val goodLighting: Float,
    val interestingContent: Float,
    val objectEmphasis: Float,
    val vividColors: Float,
) {
    /**
     * Every attribute must lie in [-1, 1], and both ends are accepted. NaN fails the check and is
     * rejected. The instance is frozen only after all six checks pass.
     */
    init {
        require(colorHarmony in CONFIDENCE_RANGE) {
            "ColorHarmony must be in $CONFIDENCE_RANGE but was $colorHarmony."
        }
        require(depthOfField in CONFIDENCE_RANGE) {
            "DepthOfField must be in $CONFIDENCE_RANGE but was $depthOfField."
        }
        require(goodLighting in CONFIDENCE_RANGE) {
            "GoodLighting must be in $CONFIDENCE_RANGE but was $goodLighting."
        }
        require(interestingContent in CONFIDENCE_RANGE) {
            "InterestContent must be in $CONFIDENCE_RANGE but was $interestingContent."
        }
        require(objectEmphasis in CONFIDENCE_RANGE) {
            "ObjectEmphasis must be in $CONFIDENCE_RANGE but was $objectEmphasis."
        }
        require(vividColors in CONFIDENCE_RANGE) {
            "VividColors must be in $CONFIDENCE_RANGE but was $vividColors."
        }

        freeze()
    }

    /**
     * Compares all six fields. When adding a field, update this, hashCode and toString together.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AestheticsAttributes) return false

        if (!colorHarmony.equals(other.colorHarmony)) return false
        if (!depthOfField.equals(other.depthOfField)) return false
        if (!goodLighting.equals(other.goodLighting)) return false
        if (!interestingContent.equals(other.interestingContent)) return false
        if (!objectEmphasis.equals(other.objectEmphasis)) return false
        if (!vividColors.equals(other.vividColors)) return false

        return true
    }

    /**
     * Combines the same fields in the same order as equals with the usual 31 multiplier, so equal
     * instances hash alike.
     */
    override fun hashCode(): Int {
        var result = colorHarmony.hashCode()
        result = 31 * result + depthOfField.hashCode()
        result = 31 * result + goodLighting.hashCode()
        result = 31 * result + interestingContent.hashCode()
        result = 31 * result + objectEmphasis.hashCode()
        result = 31 * result + vividColors.hashCode()
        return result
    }

    override fun toString(): String {
        return "AestheticsAttributes(colorHarmony=$colorHarmony, depthOfField=$depthOfField, goodLighting=$goodLighting, interestingContent=$interestingContent, objectEmphasis=$objectEmphasis, vividColors=$vividColors)"
    }

    companion object {
        /**
         * A Double range is checked against Float values. The bounds -1.0 and 1.0 are exact in
         * both types, so the edges do not round.
         */
        private val CONFIDENCE_RANGE: ClosedFloatingPointRange<Double> = -1.0..1.0
    }
}
