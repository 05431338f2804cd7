/*
 * Decodes develop settings; every property has a default, so missing JSON keys become empty
 * strings or zeros.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Develop(
    private val processingModel: String = "",
    private val croppedWidth: Int = 0,
    private val croppedHeight: Int = 0,
    private val userOrientation: Int = 0
)
