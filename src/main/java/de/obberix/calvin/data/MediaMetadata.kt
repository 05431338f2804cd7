package de.obberix.calvin.data

/**
 * Represents the metadata of a media file
 * @param height The height of the media
 * @param width The width of the media
 * @param timestamp The timestamp of media creation
 * @param coordinate The latitude and longitude of the media (default is null)
 */
data class MediaMetadata(
    val width: Int,
    val height: Int,
    val timestamp: Long,
    val coordinate: Coordinate? = null,
    val screenshot: Boolean = false,
    val rating: Int = 0,
    val favorite: Boolean = false,
    val filename: String? = null,
) {
    init {
        // Zero is accepted, so the check is really non-negative.
        require(timestamp >= 0) { "Timestamp should be positive [timestamp=$timestamp]" }
        // Both sides must be at least 1 pixel.
        require(width > 0 && height > 0) { "Width and height must be greater than 0 [width=$width, height=$height]." }
        // Inclusive range, so -1 and 5 are both valid.
        require(rating >= -1 && rating <= 5) { "The rating must be in range  -1 <= rating <= 5 [rating=$rating]" }
    }
}
