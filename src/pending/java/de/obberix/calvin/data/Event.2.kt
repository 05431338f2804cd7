package de.obberix.calvin.data

import de.obberix.calvin.internal.haversine

/** Returns `true` when this event contains at least 40 media items that are not low resolution. */
fun Event.isMeaningful(): Boolean {
    // Low resolution items never count toward the threshold of 40.
    return this.mediaItems.count { !it.isLowRes() } >= 40
}

/** Returns `true` when this event is located at the supplied home [coordinate]. */
fun Event.isAtHome(coordinate: Coordinate?): Boolean {
    // False when either the centroid or the home coordinate is missing; otherwise the distance
    // must be at most 0.08.
    return centroid?.haversine(coordinate ?: return false)?.let { it <= 0.08 } ?: return false
}

/** Returns `true` when this event is located near the supplied home [coordinate]. */
fun Event.isNearHome(coordinate: Coordinate?): Boolean {
    // Same as isAtHome, but with a distance limit of 30.0.
    return centroid?.haversine(coordinate ?: return false)?.let { it <= 30.0 } ?: return false
}

/** Returns `true` when at least one media item in the event has a coordinate. */
fun Event.hasGeoReference() = this.mediaItems.any { it.metadata.coordinate != null }
