/*
 * Carries a media item's original width and height, with no bitmap attached.
 */
package de.brilaro.cewe.grendelppm.context.decoder.model

data class DecodedSize(val originalWidth: Int, val originalHeight: Int)
