/*
 * Serializable model of one album asset entry; every property has a default, so decoding succeeds
 * when the JSON omits a field.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import kotlinx.serialization.Serializable

@Serializable
data class AlbumAsset(
    val id: String = "",
    val type: String = "",
    val created: String = "",
    val updated: String = "",
    val revision_ids: List<String> = listOf(),
    val links: Map<String, Link> = mapOf(),
    val asset: Asset = Asset(),
    val payload: Payload = Payload(),
) {
    /**
     * A missing payload, or a payload without cover, decodes as cover false.
     */
    @Serializable
    data class Payload(
        val cover: Boolean = false
    )
}
