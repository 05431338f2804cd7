/*
 * Deserializable page of album assets that acts as a read-only list of its resources and exposes
 * its page links.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.Page
import kotlinx.serialization.Serializable

/**
 * Delegating List to the private resources lets callers size, index and iterate the assets
 * directly; a missing resources key gives an empty list.
 */
@Serializable
data class AlbumAssets(
    val base: String = "",
    private val album: AlbumReference = AlbumReference(),
    private val resources: List<AlbumAsset> = emptyList(),
    override val links: Map<String, Link> = emptyMap(),
) : Page, List<AlbumAsset> by resources {

    @Serializable
    data class AlbumReference(private val id: String = "", private val links: Map<String, Link> = emptyMap())
}
