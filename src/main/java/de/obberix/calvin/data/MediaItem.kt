package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

data class MediaItem(
    val id: MediaId,
    val metadata: MediaMetadata,
    val visionAttributes: VisionAttributes? = null
) {
    init {
        freeze(this)
    }

    companion object {
        /**
         * Creates a new [MediaItem] or null if the requirement not be met.
         * The minimum requirement includes:
         * - The id must not be empty.
         * - The dimension must be above 0x0
         */
        fun from(
            id: String,
            timestamp: Long,
            width: Int,
            height: Int,
            coordinate: Coordinate? = null,
            screenshot: Boolean = false,
            rating: Int = 0,
            favorite: Boolean = false,
        ): MediaItem? {
            // Check id
            if (id.isEmpty()) {
                return null
            }

            // Check dimension
            if ((width < 1) || (height < 1)) {
                return null
            }

            val mediaId = MediaId(id)
            // MediaMetadata rejects negative timestamps, so they are clamped to 0 here instead of
            // throwing (e.g. -5 becomes 0).
            val safeTimestamp = timestamp.takeIf { it >= 0 } ?: 0 // Fix potential negative time stamps
            val metadata = MediaMetadata(
                width,
                height,
                safeTimestamp,
                coordinate,
                screenshot = screenshot,
                rating = rating,
                favorite = favorite
            )

            // visionAttributes stays null for items built here.
            return MediaItem(mediaId, metadata)
        }
    }
}
