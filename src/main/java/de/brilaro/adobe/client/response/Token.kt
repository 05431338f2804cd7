/*
 * Token response model; refresh_token and sub default to empty when missing, other fields
 * required.
 */
package de.brilaro.adobe.client.response

import kotlinx.serialization.Serializable

@Serializable
data class Token(
    val access_token: String,
    val refresh_token: String = "",
    val token_type: String,
    val expires_in: Long,
    // the subject
    val sub: String = "",
)
