package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.internal.ActualTime
import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.Moment
import de.obberix.calvin.data.distanceTo
import de.obberix.calvin.internal.median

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

  // Holds the last item kept under its own date. Items moved into an earlier day never update it,
  // so the 4 h window does not chain across them.
  var lastItem: MediaItem? = null

  // Insertion order keeps the days in chronological order.
  val result = LinkedHashMap<String, MutableList<MediaItem>>()
  val maxDiffMs = 4L * 60 * 60 * 1000 // 4h

  sorted.forEach {
    var date = ActualTime.timestampToDate(it.metadata.timestamp)
    // the first item has no predecessor, so its own date is used
    val lastDate = lastItem?.let { last -> ActualTime.timestampToDate(last.metadata.timestamp) } ?: date
    val lastTime = lastItem?.metadata?.timestamp ?: 0L

    // a new date shortly after the last day's item still belongs to that day
    if (lastDate != date && it.metadata.timestamp - maxDiffMs < lastTime) {
      // Example: items at 22:00, then 01:00 and 03:30 on the next date. 01:00 is 3 h after 22:00
      // and joins that day; 03:30 is 5.5 h after it and opens the new date.
      date = lastDate
    } else {
      lastItem = it
    }

    result.getOrPut(date) { mutableListOf() }.add(it)
  }

  return result
}

/**
 * Replaces the first element matching [predicate], otherwise appends.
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
    // Gaps are whole seconds. A single-item segment has no gaps, so all three are 0 and thresholdT
    // falls back to 90. Example: min 10, max 600, median 60 give (60 + 590) / 2 = 325.
    val (t0, t1, tm) = calculateTimeGaps(segment)
    val (g0, g1, gm) = calculateGeoGaps(segment)

    // time threshold in seconds, at least 90 s
    val thresholdT = maxOf((tm + (t1 - t0)) * 0.5, 90.0)
    val thresholdG = (gm + (g1 - g0)) * 0.5

    // first() throws on an empty segment, so every list must be non-empty, as groupByDay produces.
    var buffer: MutableList<MediaItem> = mutableListOf(segment.first())
    var lastTime = buffer.first().metadata.timestamp.convert(1000L)
    var lastPos = segment.first()
    // lastPos and lastGeoTime advance only on items with a coordinate, so distance and speed span
    // back to the last located item.
    var lastGeoTime = segment.first().metadata.timestamp.convert(1000L)

    for (item in segment.drop(1)) {
      val distT = item.metadata.timestamp.convert(1000L) - lastTime
      lastTime = item.metadata.timestamp.convert(1000L)
      val movedM: Double
      val speed: Double
      val coordinate = item.metadata.coordinate
      if (coordinate != null) {
        movedM = coordinate.distanceTo(lastPos.metadata.coordinate) ?: 0.0
        // The 0.01 keeps the divisor non-zero when both items share a second.
        speed = (movedM * 1000) / (item.metadata.timestamp.convert(1000L) - lastGeoTime + 0.01)
        lastPos = item
        lastGeoTime = item.metadata.timestamp.convert(1000L)
      } else {
        movedM = 0.0
        speed = 0.0
      }

      // No split within 90 s of the previous item. An item without a coordinate can split only on
      // time.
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
