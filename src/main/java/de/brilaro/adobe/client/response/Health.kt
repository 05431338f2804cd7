/*
 * Deserializes a health response that carries only a private version string.
 */
package de.brilaro.adobe.client.response

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    private val version: String
)
