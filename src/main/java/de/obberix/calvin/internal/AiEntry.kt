/*
 * Carries one media item's scores as a flat row of floats, with data-class equality, hashing and
 * copying over all nine properties.
 */
package de.obberix.calvin.internal

internal data class AiEntry(
    val mediaId: String,
    val convenienceConfidence: Float,
    val aestheticsScore: Float,
    val colorHarmony: Float,
    val depthOfField: Float,
    val goodLighting: Float,
    val interestContent: Float,
    val objectEmphasis: Float,
    val vividColors: Float
) {
    /**
     * Prints one property per line; trimMargin drops each line's indentation up to and including
     * the leading bar.
     */
    override fun toString(): String {
        return """
            |AiEntry [
            |  mediaId: $mediaId
            |  convenienceConfidence: $convenienceConfidence
            |  aestheticsScore: $aestheticsScore
            |  colorHarmony: $colorHarmony
            |  depthOfField: $depthOfField
            |  goodLighting: $goodLighting
            |  interestContent: $interestContent
            |  objectEmphasis: $objectEmphasis
            |  vividColors: $vividColors
            |]
            """.trimMargin()
    }
}
