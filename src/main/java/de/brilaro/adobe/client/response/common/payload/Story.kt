/*
 * Serializable story payload holding only an author, which decodes to an empty string when absent.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Story(val author: String = "")
