package de.obberix.calvin.data

import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.median

data class Moment(
    val id: MomentId,
    val mediaItems: List<MediaItem>
) {
    init {
        freeze(this)
    }

    companion object {
        /**
         * The id is derived from the ids of the given items.
         */
        fun from(mediaItems: List<MediaItem>): Moment = Moment(
            // Pass all ids of the given media items for creation of the id
            MomentId.from(mediaItems.map { it.id }),
            mediaItems
        )
    }

    /**
     * Falls back to 0 when median gives null.
     */
    val meanTime: Long get() = mediaItems.map { it.metadata.timestamp }.median() ?: 0L

    /**
     * Items without a coordinate are skipped, so only geotagged items count.
     */
    val centroid: Coordinate? get() = mediaItems.mapNotNull { it.metadata.coordinate }.centroid()
}
