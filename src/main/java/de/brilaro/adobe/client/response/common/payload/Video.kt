/*
 * Kotlinx-serializable video metadata holding codec, stored dimensions and list-valued timing and
 * aspect data.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty list, empty string or zero.
 */
@Serializable
data class Video(
    val duration: List<Int> = emptyList(),
    val frameRate: List<Int> = emptyList(),
    val displayAspectRatio: List<Int> = emptyList(),
    val videoCodec: String = "",
    val storageWidth: Int = 0,
    val storageHeight: Int = 0
)
