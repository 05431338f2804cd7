/*
 * Decodes a single id string, which is empty when the JSON omits the key.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Id(
    val id: String = ""
)
