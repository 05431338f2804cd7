/*
 * Decodes a map from string keys to booleans, left empty when the JSON key is absent.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Favorites(
    private val favorites: Map<String, Boolean> = emptyMap()
)
