package de.obberix.calvin.data

/**
 * False when there are no vision attributes or no convenience classification.
 */
val MediaItem.isConvenience get() = this.visionAttributes?.convenienceClassification?.let { it.isConvenience } ?: false

/**
 * Square images (width == height) do not count as landscape.
 */
val MediaItem.isLandscape: Boolean get() = this.metadata.width > this.metadata.height

/**
 * States if the media item suits the low resolution requirements.
 */
fun MediaItem.isLowRes(): Boolean = (metadata.width <= 1600) && (metadata.height <= 1600)
