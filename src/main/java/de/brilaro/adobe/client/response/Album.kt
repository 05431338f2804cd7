/*
 * Models an album resource decoded with kotlinx.serialization, with its type-specific fields
 * nested in Payload; defaults let absent JSON keys decode as empty strings, empty collections or
 * null.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.payload.Id
import de.brilaro.adobe.client.response.common.payload.Presentation
import de.brilaro.adobe.client.response.common.payload.Story
import kotlinx.serialization.Serializable

/**
 * base is private, so it is decoded but hidden from callers.
 */
@Serializable
data class Album(
    private val base: String = "",
    val id: String = "",
    val type: String = "",
    val subtype: String = "",
    val created: String = "",
    val updated: String = "",

    val links: Map<String, Link> = emptyMap(),
    val revision_ids: List<String> = emptyList(),

    // type specific values
    val payload: Payload = Payload(),
) {

    /**
     * Outside code can read only name and cover.
     */
    @Serializable
    data class Payload(
        val name: String = "",
        private val userCreated: String = "",
        private val userUpdated: String = "",
        private val parent: Id? = null,
        private val presentation: Presentation? = null,
        private val story: Story? = null,
        val cover: Id? = null
    )

}
