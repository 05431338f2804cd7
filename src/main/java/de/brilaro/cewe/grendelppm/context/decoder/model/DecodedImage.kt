package de.brilaro.cewe.grendelppm.context.decoder.model

import android.graphics.Bitmap

/**
 * Class containing a [Bitmap] and the original width and height of the media
 */
data class DecodedImage(val originalWidth: Int, val originalHeight: Int, val bitmap: Bitmap)
