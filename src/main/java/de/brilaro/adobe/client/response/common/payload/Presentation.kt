/*
 * Models a presentation payload as nested serializable data classes; since every property has a
 * default, keys missing from decoded input become empty strings, zero or false.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Presentation(
    val explore: Explore = Explore(),
    val options: Options = Options()
) {
    @Serializable
    data class Explore(
        val styleId: String = "",
        val themeId: String = "",
        val version: Int = 0
    )

    /**
     * All three show flags start false, so each stays off unless set.
     */
    @Serializable
    data class Options(
        val cover: String = "",
        val showAuthor: Boolean = false,
        val showCover: Boolean = false,
        val showTitle: Boolean = false
    )
}
