package de.obberix.calvin.data

import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze

data class Event(
    val id: EventId,
    val moments: List<Moment>
) {

    /**
     * Computed once at construction by flattening the moments in order.
     */
    val mediaItems: List<MediaItem> = moments.asSequence()
        .map {
            it.mediaItems
        }.flatten()
        .toList()

    /**
     * Recomputed on every access. Moments without a centroid are skipped.
     */
    val centroid: Coordinate?
        get() {
            val coordinates = moments.mapNotNull {
                it.centroid
            }

            return centroid(coordinates)
        }

    init {
        freeze()
    }

    /**
     * The earliest media timestamp, or 0 when the event has no media items. endDate mirrors this
     * with the latest timestamp.
     */
    val startDate: Long
        get() = mediaItems.minOfOrNull {
            it.metadata.timestamp
        } ?: 0L

    val endDate: Long
        get() = mediaItems.maxOfOrNull {
            it.metadata.timestamp
        } ?: 0L

    companion object {

        /**
         * The id is derived from the media item ids of all moments, taken in moment order.
         */
        fun from(moments: List<Moment>): Event {
            val mediaIds = moments.asSequence()
                .map {
                    it.mediaItems
                }.flatten()
                .map {
                    it.id
                }
                .toList()

            return Event(
                id = EventId.from(mediaIds),
                moments = moments
            )
        }

    }
}
