package de.obberix.calvin.clustering.util

import de.obberix.calvin.clustering.EventClusterer
import de.obberix.calvin.clustering.internal.now
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.Geohash
import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze
import kotlin.time.TimeSource

/**
 * Experimental estimation where the home location might be.
 */
object HomeLocation {

    /**
     * Estimate a [Coordinate] that might be a location close to home.
     *
     * This can be used to filter media items and extract only the interesting ones (events and memories):
     *
     *    mediaItems.filter {
     *         val coordinate = it.metadata.coordinate
     *         coordinate == null || coordinate.distanceTo(HomeLocation.estimate(mediaItems)) > 200.0
     *     }
     */
    @JvmStatic
    fun estimate(mediaItems: List<MediaItem>): Coordinate? {
        val clusterer = EventClusterer()
        mediaItems.freeze()

        return estimateInternal(clusterer.cluster(mediaItems))
    }

    /**
     * Takes the moment centroids of events that started within roughly the last year and returns the centroid
     * of the most populated geohash cell, if that cell holds more than three coordinates.
     */
    private fun estimateInternal(
        events: List<Event>,
    ): Coordinate? {
        events.freeze()

        // Wall-clock epoch milliseconds, so this can be subtracted directly from event start
        // timestamps.
        val nowMillis = TimeSource.Monotonic.now().inWholeMilliseconds
        // 31,540,000,000 ms is about 365.05 days, roughly one year. Events without media items
        // have a startDate of 0, so they fall outside the window and are dropped.
        val filteredEvents = events.filter { nowMillis - it.startDate < 31_540_000_000L }

        // Moments without a centroid contribute no coordinate.
        val coordinates: List<List<Coordinate>> = filteredEvents.map { event ->
            event.moments.mapNotNull { moment ->
                moment.centroid
            }
        }

        val coordinateList = coordinates.fold(emptyList<Coordinate>()) { coordinateList, momentCoordinates ->
            coordinateList + momentCoordinates
        }

        val biggestCluster = getBiggestCluster(coordinateList)

        // At least four coordinates must share one cell. Fewer, or no recent events at all, gives
        // null.
        return if (biggestCluster.size > 3) {
            biggestCluster.centroid()
        } else {
            null
        }
    }

    /**
     * Groups by geohash cell at precision 7. On a tie, maxByOrNull keeps the group that appears
     * first. An empty input gives an empty list.
     */
    private fun getBiggestCluster(coordinateList: List<Coordinate>): List<Coordinate> =
        coordinateList.groupBy { Geohash(it.lat, it.lon, 7) }
            .values
            .maxByOrNull {
                it.size
            } ?: emptyList()
}
