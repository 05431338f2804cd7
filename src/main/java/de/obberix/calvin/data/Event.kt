package de.obberix.calvin.data

import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.haversine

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

            return coordinates.centroid()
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

/** Returns `true` when this event contains at least 40 media items that are not low resolution. */
fun Event.isMeaningful(): Boolean {
    // Low resolution items never count toward the threshold of 40.
    return this.mediaItems.count { !it.isLowRes() } >= 40
}

/** Returns `true` when this event is located at the supplied home [coordinate]. */
fun Event.isAtHome(coordinate: Coordinate?): Boolean {
    // False when either the centroid or the home coordinate is missing; otherwise the distance
    // must be at most 0.08.
    return centroid?.distanceTo(coordinate ?: return false)?.let { it <= 0.08 } ?: return false
}

/** Returns `true` when this event is located near the supplied home [coordinate]. */
fun Event.isNearHome(coordinate: Coordinate?): Boolean {
    // Same as isAtHome, but with a distance limit of 30.0.
    return centroid?.distanceTo(coordinate ?: return false)?.let { it <= 30.0 } ?: return false
}

/** Returns `true` when at least one media item in the event has a coordinate. */
fun Event.hasGeoReference() = this.mediaItems.any { it.metadata.coordinate != null }
