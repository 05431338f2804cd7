/*
 * Computes time and spatial distances between distribution items. Both read their values through
 * the item's media metadata.
 */
package de.obberix.calvin.layout.distribution.internal.data

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.distanceTo
import de.obberix.calvin.layout.distribution.data.DistributionItem
import kotlin.math.abs

/**
 * Uses the absolute difference, so argument order does not matter; timestamps 1500 and 4000 give
 * 2.5.
 */
internal infix fun DistributionItem.distanceTime(other: DistributionItem): Double {
    return abs(other.timestamp - this.timestamp) / 1000.0
}

internal infix fun DistributionItem.distanceSpatial(other: DistributionItem): Double {
    // A missing coordinate on this item gives 0; otherwise distanceTo is scaled by 1000.
    return (this.coordinate?.distanceTo(other.coordinate)?.times(1000) ?: 0).toDouble()
}

internal inline val DistributionItem.timestamp: Long get() = mediaItem.metadata.timestamp

internal inline val DistributionItem.coordinate: Coordinate? get() = mediaItem.metadata.coordinate

/** Seconds between [start] and [end]. */
@JvmName("distanceTimeBetween")
internal fun distanceTime(start: DistributionItem, end: DistributionItem): Double = start.distanceTime(end)
