/*
 * Holds metadata about an imported file as a kotlinx.serialization value: name, size, dimensions,
 * hash, importer, device, time and content type.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing: strings become
 * empty and numbers become zero.
 */
@Serializable
data class ImportSource (

    val fileName: String = "",
    val fileSize: Long = 0L,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val sha256: String = "",
    val importedOnDevice: String = "",
    val importedBy: String = "",
    val importTimestamp: String = "",
    val contentType: String = ""
)
