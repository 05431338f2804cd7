/*
 * Holds optional vision results for one media item, with every field nullable so a partial result
 * can be stored; the instance is frozen after construction, and equality, hashing and the text
 * form cover all six fields.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

public class VisionAttributes(
    public val aestheticsScore: Float? = null,
    public val aestheticsAttributes: AestheticsAttributes? = null,
    public val convenienceClassification: ConvenienceClassification? = null,
    public val featurePrint: FeaturePrint? = null,
    public val faces: List<Face>? = null,
    public val labels: List<Label>? = null
) {
    init {
        freeze()
    }

    /**
     * Two instances are equal only when each of the six fields is equal, and a null field matches
     * only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisionAttributes) return false

        if (aestheticsScore != other.aestheticsScore) return false
        if (aestheticsAttributes != other.aestheticsAttributes) return false
        if (convenienceClassification != other.convenienceClassification) return false
        if (featurePrint != other.featurePrint) return false
        if (faces != other.faces) return false
        if (labels != other.labels) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields in declaration order with the usual multiplier of 31; a null field
        // adds 0, so an instance with every field null hashes to 0.
        var result = aestheticsScore?.hashCode() ?: 0
        result = 31 * result + (aestheticsAttributes?.hashCode() ?: 0)
        result = 31 * result + (convenienceClassification?.hashCode() ?: 0)
        result = 31 * result + (featurePrint?.hashCode() ?: 0)
        result = 31 * result + (faces?.hashCode() ?: 0)
        result = 31 * result + (labels?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every field, printing absent ones as null.
     */
    override fun toString(): String {
        return "VisionAttributes(" +
                "aestheticsScore=$aestheticsScore, " +
                "aestheticsAttributes=$aestheticsAttributes, " +
                "convenienceClassification=$convenienceClassification, " +
                "featurePrint=$featurePrint, " +
                "faces=$faces, " +
                "labels=$labels)"
    }
}
