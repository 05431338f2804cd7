/*
 * Groups media items into events in stages. Items are sorted and bucketed by calendar day, and
 * each day is split into moments at large time or location jumps. Consecutive moments are cut into
 * events where a windowed, log-scaled time-plus-distance gap exceeds a threshold that grows with
 * distance from an optional reference coordinate. Events that are close in time and place are then
 * merged. Each stage assumes chronological input, which the sort in groupByDay and its
 * insertion-ordered map provide, and the merged events are split again by MomentClusterer and
 * frozen.
 */
package de.obberix.calvin.clustering

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.EventId
import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.Moment
import de.obberix.calvin.data.distanceTo
import de.obberix.calvin.data.hasGeoReference
import de.obberix.calvin.data.isAtHome
import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import de.obberix.calvin.clustering.internal.ActualTime
import de.obberix.calvin.internal.median

/**
 * Has no fields besides companion constants, so one instance can cluster many lists; cluster runs
 * clusteringWeighted and mergeClusterWithSameLocation in that order.
 */
public class EventClusterer {
    private companion object {
        /**
         * About 2.48; the base split threshold used when no reference coordinate applies.
         */
        private val DEFAULT_K = ln(12.0)
        /**
         * Placeholder id for events built by clusteringWeighted; mergeClusterWithSameLocation
         * replaces it with each event's index.
         */
        private val EVENT_ID_UNDEFINED = EventId("UNDEFINED")
    }

    init {
        freeze()
    }

    public fun cluster(mediaItems: List<MediaItem>, coordinate: Coordinate? = null): List<Event> {
        // Returning here also keeps clusteringWeighted from reading moments[0] of an empty list.
        if (mediaItems.isEmpty()) {
            return emptyList()
        }
        val moments = mediaItems.groupByDay().groupByTime()
        val clusters = clusteringWeighted(moments, coordinate = coordinate)
        val mergedClusters = mergeClusterWithSameLocation(clusters, coordinate = coordinate)
        // Each merged event is split again from its flat item list, because merging can join
        // moments from events that were not adjacent.
        return mergedClusters
            .map { Event.from(MomentClusterer().cluster(it.mediaItems)) }
            .also { it.freeze() }
    }

    /**
     * Cuts an event after moment index when its log gap reaches kBase + factor × mean, or when the
     * plain gap exceeds 48 hours. Here mean averages the positive gaps in a window of up to
     * 2·window+1 gaps. Needs at least one moment, in time order.
     */
    internal fun clusteringWeighted(moments: List<Moment>, window: Int = 10, baseK: Double = DEFAULT_K, coordinate: Coordinate? = null): List<Event> {
        val logDeltas = moments.getLogDeltas()
        val timeDeltas = moments.getMeanTimeDeltas()
        val clusters = mutableListOf<Event>()
        var cluster = Event(EVENT_ID_UNDEFINED, moments = emptyList())
        val clusterCentroids = mutableListOf<Coordinate>()
        logDeltas.forEachIndexed { index, delta ->
            val currPoint = moments[index]

            // The current moment is added before the test, so a cut falls between index and index
            // + 1.
            cluster = cluster.copy(moments = (cluster.moments + currPoint))

            currPoint.centroid?.let { clusterCentroids.add(it) }
            val centroid = clusterCentroids.centroid()
            // Always in range, because logDeltas has one entry fewer than moments.
            val nextPoint = moments[index + 1]
            val nextPosition = nextPoint.centroid

            var offset = 0
            var sum = 0.0
            for (i in -window..window) {
                val j = index + i
                // Positions past either end are counted in offset and dropped from the divisor,
                // while negative gaps count as 0 but stay in it. Example: index 0 with 3 gaps in
                // total leaves j = 0..2, offset 18 and divisor 3.
                if (j !in logDeltas.indices) {
                    offset += 1
                    continue
                }
                sum += max(0.0, logDeltas[j])
            }
            val mean = 1 / (window * 2 + 1.0 - offset) * sum
            val divisor = 10.0
            // && binds tighter than ||, so the neutral 1.0 and baseK apply when there is no
            // reference coordinate or when neither side has a location.
            val (factor, kBase) =
                if (centroid == null && nextPosition == null || coordinate == null) {
                    1.0 to baseK
                } else {
                    val locationDistanceClusterToCoordinate = if (centroid != null) centroid.distanceTo(coordinate) else null
                    val locationDistanceNextPointToCoordinate = if (nextPosition != null) {
                        nextPosition.distanceTo(coordinate)
                    } else {
                        null
                    }

                    // With one side unlocated, its known distance is used only if the moments are
                    // under a day apart; otherwise the gap is treated as lying at the coordinate.
                    val distance = if (locationDistanceClusterToCoordinate == null || locationDistanceNextPointToCoordinate == null) {
                        if (timeDeltas[index] < 1.days.inWholeMilliseconds) {
                            val value = locationDistanceClusterToCoordinate ?: locationDistanceNextPointToCoordinate
                            value ?: 0.0
                        } else {
                            0.0
                        }
                    } else {
                        min(locationDistanceClusterToCoordinate, locationDistanceNextPointToCoordinate)
                    }
                    // Example: distance 0 gives log2(0.01) ≈ -6.6, so n = 0.5, factor 0.2 and
                    // kBase 1, which makes cuts easy near the coordinate. Distance 100 gives n ≈
                    // 9.97, factor ≈ 1.0 and kBase ≈ 2.30.
                    val n = max(0.5, log2(distance * divisor + 0.01))
                    max(0.2, min(1.0, n / divisor)) to max(1.0, ln(n))
                }

            // A gap of more than two days always ends the event, whatever the log score.
            val isNoTimeReferenceClose = timeDeltas[index] > 48.hours.inWholeMilliseconds
            if (isNoTimeReferenceClose || delta >= (kBase + factor * mean)) {
                clusters.add(cluster)
                cluster = Event(EVENT_ID_UNDEFINED, moments = emptyList())
                // The next event starts with an empty centroid list, so locations from the closed
                // event no longer affect the distance.
                clusterCentroids.clear()
            }
        }
        // The last moment has no gap after it, so it is added to the open event here; for a
        // one-moment input this is the only event.
        clusters.add(cluster.copy(moments = (cluster.moments + moments[logDeltas.size])))
        return clusters
    }

    /**
     * Gives one score per consecutive pair: the log of the gap in whole minutes, plus twice the
     * log of the distance from the latest located moment when both ends are located. Example: 30
     * minutes with no location gives ln(30.01) ≈ 3.40, and a distance of 5 adds 2·ln(5.01) ≈ 3.22.
     */
    private fun List<Moment>.getLogDeltas(): List<Double> {
        if (isEmpty()) {
            return emptyList()
        }
        val res = mutableListOf<Double>()
        var previousCluster = first()
        var currentCenterCluster: Moment? = null
        for (i in 1 until size) {
            val nextCluster = this[i]
            val a = previousCluster.requireMeanTime()
            val b = nextCluster.requireMeanTime()

            // The reference location stays on the last moment with a geo reference and is dropped
            // once the next moment lies more than 48 hours after it.
            if (previousCluster.hasGeoReference()) {
                currentCenterCluster = previousCluster
            } else if (currentCenterCluster != null && b - currentCenterCluster.requireMeanTime() > 48.hours.inWholeMilliseconds) {
                currentCenterCluster = null
            }

            // Logarithmierte Zeitdifferenz
            val logTimeDelta =
                ln((b.convert(1000L) - a.convert(1000L)) / 60 + 0.01)

            // Logarithmierte GPS-Distanz, clipped bei 0
            val centroid = currentCenterCluster?.centroid
            val currentCentroid = nextCluster.centroid
            // Distances under about 0.99 give a negative log and are clipped to 0, so small moves
            // never lower the score.
            val logLocationDelta = if (centroid == null || currentCentroid == null) {
                0.0
            } else {
                val locationDistance = centroid.distanceTo(currentCentroid)
                val factor = 2.0
                max(0.0, factor * ln(locationDistance + 0.01))
            }

            // The time part uses Long arithmetic: both times are cut to whole seconds and their
            // difference to whole minutes, so gaps under a minute give ln(0.01) ≈ -4.6.
            val logDelta = logTimeDelta + logLocationDelta
            res.add(logDelta)
            previousCluster = nextCluster
        }
        return res
    }

    /**
     * Throws IllegalArgumentException when the moment or its meanTime is null; both delta lists
     * need a mean time for every moment.
     */
    private fun Moment?.requireMeanTime() = requireNotNull(this?.meanTime)

    /**
     * Raw gaps in milliseconds, index-aligned with getLogDeltas so the same index refers to the
     * same pair.
     */
    private fun List<Moment>.getMeanTimeDeltas(): List<Long> {
        if (isEmpty()) {
            return emptyList()
        }
        val res = mutableListOf<Long>()
        var previousCluster = first()
        for (i in 1 until size) {
            val nextCluster = this[i]
            res.add(nextCluster.requireMeanTime() - previousCluster.requireMeanTime())
            previousCluster = nextCluster
        }
        return res
    }

    /**
     * True when this event starts more than two days after other's last item; first and last throw
     * on an empty event.
     */
    private fun Event.isAtLeast2DaysApart(other: Event): Boolean {
        val timeA = other.mediaItems.last()
        val timeB = mediaItems.first()
        return (timeB.metadata.timestamp - timeA.metadata.timestamp) > 2.days.inWholeMilliseconds
    }

    /**
     * Decides whether this event may join other, which comes before it. A gap over 12 days always
     * blocks the merge. Unlocated pairs merge under half a day apart. Located pairs away from
     * coordinate merge when their centroids are nearer than getMergeThreshold. Pairs within 0.05
     * of coordinate merge only under three hours apart.
     */
    private fun Event.isMergeableWith(other: Event, coordinate: Coordinate?): Boolean {
        val centerA = other.centroid
        val centerB = centroid
        val timeA = other.mediaItems.last()
        val timeB = mediaItems.first()
        val dayDiff = (timeB.metadata.timestamp - timeA.metadata.timestamp) / 24.hours.inWholeMilliseconds.toDouble()
        if (dayDiff > 12) {
            return false
        }
        if (centerA == null || centerB == null) {
            if (dayDiff < 0.5) {
                return true
            }
        } else {
            // A null distance counts as 100, so without a coordinate the threshold branch is
            // taken.
            val maxDistanceA = max(
                centerB.distanceTo(coordinate)
                    ?: 100.0,
                centerA.distanceTo(coordinate)
                    ?: 100.0,
            )

            if (maxDistanceA > 0.05) {
                if (centerA.distanceTo(centerB) < getMergeThreshold(maxDistanceA, dayDiff)) {
                    return true
                }
            } else if (dayDiff < 0.125) {
                return true
            }
        }
        return false
    }

    /**
     * Shrinks as the day gap grows. Example: maxDistanceA 10 and daysDiff 1 give 0.2·10/3 − 0.02 ≈
     * 0.65; maxDistanceA 100 and daysDiff 0.5 give 0.8·100/2 − 0.01 ≈ 39.99.
     */
    private fun getMergeThreshold(maxDistanceA: Double, daysDiff: Double): Double {
        val baseThreshold = if (maxDistanceA <= 15) 0.2 else 0.8
        val scale = baseThreshold * (maxDistanceA / (1 + 2 * daysDiff))
        return (scale - daysDiff / 50).coerceIn(0.0, 2500.0)
    }

    /**
     * Folds each event into the open aggregate when it can join the last located event, or reopens
     * a stored event up to two days back when it can join that one. Otherwise the aggregate is
     * stored and a new one starts. Expects events in time order.
     */
    internal fun mergeClusterWithSameLocation(events: List<Event>, coordinate: Coordinate?): List<Event> {
        if (events.isEmpty()) {
            return events
        }
        // Unique ids let addOrReplace find and overwrite an aggregate that was stored and later
        // reopened.
        val clusters = events.mapIndexed { index, event ->
            event.copy(id = EventId(index.toString()))
        }
        val result = mutableListOf<Event>()
        var aggregatedEvent = clusters.first()
        var previousCluster = clusters.first()
        for (i in 1 until clusters.size) {
            val nextCluster = clusters[i]
            var isMergeable = false

            if (nextCluster.isMergeableWith(previousCluster, coordinate)) {
                aggregatedEvent = aggregatedEvent.copy(moments = (aggregatedEvent.moments + nextCluster.moments))
                isMergeable = true
            } else if (!nextCluster.isAtHome(coordinate)) {
                // Scans stored events newest first and stops at the first one that ends more than
                // two days before this event.
                for (j in (0 until result.size).reversed()) {
                    val next = result[j]
                    if (nextCluster.isAtLeast2DaysApart(next)) {
                        break
                    }
                    if (nextCluster.isMergeableWith(next, coordinate)) {
                        // The open aggregate is stored first. Appending leaves earlier indices
                        // unchanged, so result[j] is still the matched event. That event becomes
                        // the aggregate and keeps its id, so it is later replaced in place.
                        result.addOrReplace(aggregatedEvent) { it.id == aggregatedEvent.id }

                        aggregatedEvent = result[j]
                        aggregatedEvent = aggregatedEvent.copy(moments = (aggregatedEvent.moments + nextCluster.moments))
                        isMergeable = true
                        break
                    }
                }
            }
            if (!isMergeable) {
                result.addOrReplace(aggregatedEvent) { it.id == aggregatedEvent.id }
                aggregatedEvent = nextCluster
            }
            // Only located events become the comparison base, so an unlocated event between two
            // located ones does not stop them from merging.
            if (nextCluster.hasGeoReference()) {
                previousCluster = nextCluster
            }
        }
        // Stores the aggregate that is still open after the loop.
        if (previousCluster.mediaItems.isNotEmpty()) {
            result.addOrReplace(aggregatedEvent) { it.id == aggregatedEvent.id }
        }
        return result
    }
}

/*
 * De-composes a time-stamped collection of *media items*
 * (photos / videos) into:
 *
 *   * **Segments**  – groups that share the *same date*
 *   * **Moments**   – smaller sub-groups *inside* a segment, based on
 *                     time gaps **and** geographic locations.
 *
 * All inputs **must** have their `metadata.timestamp` expressed in
 * Unix epoch *milliseconds*.
 */

/**
 * Buckets the items into **day-level segments** based on their `metadata.timestamp`.
 *
 * Items are sorted chronologically first. An item on a new date that follows the
 * item which last opened a day by less than 4 hours is kept in that earlier day.
 *
 * @returns `Map<String, List<MediaItem>>` keyed by the date string of each segment.
 */
fun List<MediaItem>.groupByDay(): Map<String, List<MediaItem>> {
  // Sort: timestamp ASC
  val sorted = sortedWith(
    compareBy { it.metadata.timestamp }
  )

  // Last item that kept its own date. Items pulled into an earlier day do not move it, so the
  // 4-hour window counts from this item.
  var lastItem: MediaItem? = null

  // Insertion order keeps days chronological, which groupByTime and clusteringWeighted rely on.
  val result = LinkedHashMap<String, MutableList<MediaItem>>()
  val maxDiffMs = 4L * 60 * 60 * 1000 // 4h

  sorted.forEach {
    var date = ActualTime.timestampToDate(it.metadata.timestamp)
    // the first item has no predecessor, so its own date is used
    val lastDate = lastItem?.let { last -> ActualTime.timestampToDate(last.metadata.timestamp) } ?: date
    val lastTime = lastItem?.metadata?.timestamp ?: 0L

    // a new date shortly after the last day's item still belongs to that day
    if (lastDate != date && it.metadata.timestamp - maxDiffMs < lastTime) {
      // Example: items at 23:30, then 01:00 and 03:00 the next day, all land in the first day
      // because each is under 4 hours after 23:30; an item at 04:00 opens the next day.
      date = lastDate
    } else {
      lastItem = it
    }

    // Each key gets an item as soon as it is created, so no segment is empty, which
    // segment.first() in groupByTime needs.
    result.getOrPut(date) { mutableListOf() }.add(it)
  }

  return result
}

/**
 * Overwrites the first element that matches predicate, or appends when none matches;
 * mergeClusterWithSameLocation matches by event id.
 */
fun <T> MutableList<T>.addOrReplace(element: T, predicate: (T) -> Boolean) {
  val index = indexOfFirst(predicate)

  if (index != -1) this[index] = element else add(element)
}

/**
 * Clusters MediaItems within each day into moments based on time and geo-location gaps.
 * A new moment starts where the time gap or the travelled distance / speed between
 * consecutive items exceeds thresholds derived from the gaps of that day.
 *
 * Receiver: map from date string to list of MediaItems, as returned by [groupByDay].
 * @return `List<Moment>` containing all detected moments.
 */
fun Map<String, List<MediaItem>>.groupByTime(): List<Moment> {
  val result: MutableList<Moment> = mutableListOf()

  for ((_, segment) in this) {
    // Gaps are in whole seconds, and a one-item segment yields all zeros. Example: gaps of 60, 120
    // and 3600 s give a time threshold of (120 + 3540) × 0.5 = 1830 s.
    val (t0, t1, tm) = calculateTimeGaps(segment)
    val (g0, g1, gm) = calculateGeoGaps(segment)

    // time threshold in seconds, at least 90 s
    val thresholdT = maxOf((tm + (t1 - t0)) * 0.5, 90.0)
    // Uses the units of distanceTo. Pairs without coordinates add zero gaps, which pulls the
    // minimum to 0.
    val thresholdG = (gm + (g1 - g0)) * 0.5

    var buffer: MutableList<MediaItem> = mutableListOf(segment.first())
    var lastTime = buffer.first().metadata.timestamp.convert(1000L)
    // lastPos and lastGeoTime track the last item with a coordinate, starting with the first item,
    // so distance and speed span any unlocated items in between.
    var lastPos = segment.first()
    var lastGeoTime = segment.first().metadata.timestamp.convert(1000L)

    for (item in segment.drop(1)) {
      val distT = item.metadata.timestamp.convert(1000L) - lastTime
      lastTime = item.metadata.timestamp.convert(1000L)
      val movedM: Double
      val speed: Double
      val coordinate = item.metadata.coordinate
      if (coordinate != null) {
        // A null distance, for example when lastPos has no coordinate, counts as 0.
        movedM = coordinate.distanceTo(lastPos.metadata.coordinate) ?: 0.0
        // The distance times 1000, per whole second since the last located item; the 0.01 avoids
        // dividing by zero for items in the same second.
        speed = (movedM * 1000) / (item.metadata.timestamp.convert(1000L) - lastGeoTime + 0.01)
        lastPos = item
        lastGeoTime = item.metadata.timestamp.convert(1000L)
      } else {
        movedM = 0.0
        speed = 0.0
      }

      // Gaps of 90 s or less never split. Longer gaps split when they exceed the time threshold,
      // or on a move above 5 that beats the geo threshold or has a speed over 70.
      val timeGapSplit = distT > 90.0 &&
        (distT > thresholdT || (movedM > 5 && (movedM > thresholdG || speed > 70)))

      if (timeGapSplit) {
        result += Moment.from(buffer)
        buffer = mutableListOf()
      }

      buffer += item
    }
    if (buffer.isNotEmpty()) {
      result += Moment.from(buffer)
    }
  }
  return result
}

// helpers
// Triple(min, max, median) between *consecutive* items
private fun calculateTimeGaps(list: List<MediaItem>): Triple<Long, Long, Long> {
  // Gaps are computed in milliseconds and each result is cut to whole seconds.
  val gaps = list.zipWithNext { previousMediaItems, nextMediaItems ->
    nextMediaItems.metadata.timestamp - previousMediaItems.metadata.timestamp
  }
  return Triple(
    gaps.minOrNull()?.convert(1000L) ?: 0L,
    gaps.maxOrNull()?.convert (1000L) ?: 0L,
    gaps.median()?.convert (1000L) ?: 0L
  )
}

// Triple(min, max, median) between *consecutive* items
private fun calculateGeoGaps(list: List<MediaItem>): Triple<Double, Double, Double> {
  // A pair counts as gap 0 when the distance is null, for example when the earlier item has no
  // coordinate.
  val gaps = list.zipWithNext { previousMediaItems, nextMediaItems ->
    previousMediaItems.metadata.coordinate?.distanceTo(nextMediaItems.metadata.coordinate) ?: 0.0
  }
  return Triple(
    gaps.minOrNull() ?: 0.0,
    gaps.maxOrNull() ?: 0.0,
    gaps.median() ?: 0.0
  )
}

// Divides by [divisor]; zero stays zero.
internal fun Long.convert(divisor: Long): Long = if (this != 0L) this / divisor else this
