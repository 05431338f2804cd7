package de.obberix.calvin.layout.distribution.internal.data

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.distanceTo_2
import de.obberix.calvin.layout.distribution.data.DistributionItem
import kotlin.math.abs

internal fun DistributionItem.distanceTime(other: DistributionItem): Double {
    // Order of items does not matter; timestamps 5000 apart give 5.0.
    return abs(other.timestamp - this.timestamp) / 1000.0
}

internal fun DistributionItem.distanceSpatial(other: DistributionItem): Double {
    // A missing coordinate on this item gives 0; otherwise distanceTo_2 is scaled by 1000.
    return (this.coordinate?.distanceTo_2(other.coordinate)?.times(1000) ?: 0).toDouble()
}

internal inline val DistributionItem.timestamp: Long get() = mediaItem.metadata.timestamp

internal inline val DistributionItem.coordinate: Coordinate? get() = mediaItem.metadata.coordinate
