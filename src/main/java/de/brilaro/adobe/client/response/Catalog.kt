/*
 * Models a catalog response for kotlinx serialization; every property has a default, so decoding
 * fills in any field the input omits.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.payload.AssetSortOrder
import de.brilaro.adobe.client.response.common.payload.Favorites
import kotlinx.serialization.Serializable

/**
 * Base is private, so callers cannot read it after decoding.
 */
@Serializable
data class Catalog(
    private val base: String = "",
    val created: String = "",
    val updated: String = "",
    val id: String = "",
    val type: String = "",
    val subtype: String = "",
    val payload: Payload = Payload(),
    val revision_ids: List<String> = listOf<String>(),
    val links: Map<String, Link> = mapOf()
) {
    /**
     * All payload properties are private; an absent sort order, presets or profiles stay null.
     */
    @Serializable
    data class Payload(
        private val name: String = "",
        private val assetSortOrder: AssetSortOrder? = null,
        private val presets: Favorites? = null,
        private val profiles: Favorites? = null
    )
}
