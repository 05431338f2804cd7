/*
 * Models an asset record for kotlinx.serialization: identity, timestamps, named links, revision
 * ids and a nested payload. Every property has a default, so absent fields decode as empty
 * strings, empty collections or null.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.payload.Develop
import de.brilaro.adobe.client.response.common.payload.ImportSource
import de.brilaro.adobe.client.response.common.payload.Location
import de.brilaro.adobe.client.response.common.payload.Video
import de.brilaro.adobe.client.response.common.payload.Xmp
import kotlinx.serialization.Serializable

/**
 * Private base is still a constructor property, so it is serialized and decoded, just not readable
 * by callers.
 */
@Serializable
data class Asset(
    private val base: String = "",
    val id: String = "",
    val type: String = "",
    val subtype: String = "",
    val created: String = "",
    val updated: String = "",
    val links: Map<String, Link> = emptyMap(),
    val revision_ids: List<String> = listOf(),
    val payload: Payload = Payload(),
) {
    /**
     * Only captureDate and importSource are public; the other fields, including the nullable ones,
     * are decoded but hidden from callers.
     */
    @Serializable
    data class Payload(
        private val userCreated: String = "",
        private val userUpdated: String = "",
        private val changedAtTime: String = "",
        private val changedOnDevice: String = "",
        val captureDate: String = "",
        val importSource: ImportSource = ImportSource(),
        private val location: Location? = null,
        private val xmp: Xmp? = null,
        private val develop: Develop? = null,
        private val video: Video? = null,
    )
}
