/*
 * Groups items into series of similar captures. Items in the same or adjacent timestamp groups are
 * paired, and pairs with similar feature prints are linked by a shared SeriesId. That id is stored
 * in a mutable wrapper per item, so when links chain, earlier series are merged. Items never
 * linked get no series.
 */
package de.obberix.calvin.vision.similarity

import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.SeriesId
import de.obberix.calvin.data.isSimilar
import de.obberix.calvin.internal.combinations

internal class SeriesDetector<T : Any>(
    private val idProvider: (T) -> MediaId,
    private val timestampProvider: (T) -> Long,
    private val featurePrintProvider: (T) -> FeaturePrint?,
) {

  private data class ClusterItem<T>(val value: T, var seriesId: SeriesId? = null)

  fun process(items: List<T>): List<Series<T>> {
    /**
     * A single item can't form a pair, so there are no series.
     */
    if (items.size <= 1) return emptyList()

    val clusterItems = items.map { ClusterItem(it) }
    val neighboursByTimestamp = clusterItems.generateNeighboursByTimestamp()
    val similarClusterItems = neighboursByTimestamp.filter { it.first isSimilar it.second }
    similarClusterItems.forEach { (t1, t2) ->
      val seriesId = t1.seriesId ?: t2.seriesId ?: generateSeriesId(t1, t2)
      val previousSeriesId = t2.seriesId
      // If the second item already led a different series, every member of that series is moved to
      // the chosen id, merging the two.
      if (previousSeriesId != null && previousSeriesId != seriesId) {
        clusterItems.filter { it.seriesId == previousSeriesId }.forEach { it.seriesId = seriesId }
      }
      t1.seriesId = seriesId
      t2.seriesId = seriesId
    }

    /**
     * Unlinked items share the null key, and that group is dropped below.
     */
    val allSeries = clusterItems.groupBy { it.seriesId }
    return allSeries
        .map { (id, clusterItems) ->
          id?.let { Series(it, clusterItems.map { clusterItem -> clusterItem.value }) }
        }
        .filterNotNull()
  }

  /**
   * Groups items by equal timestamp, then pairs items across each pair of consecutive groups.
   * Example: timestamps 1, 1, 2, 5 give the groups {1,1}, {2} and {5}, so the windows are {1,1,2}
   * and {2,5}. With only one distinct timestamp there is no next group, so no pairs are produced.
   */
  private fun List<ClusterItem<T>>.generateNeighboursByTimestamp(): List<Pair<ClusterItem<T>, ClusterItem<T>>> {
    return sortedBy { timestampProvider(it.value) }
        .groupBy { timestampProvider(it.value) }
        .values
        .zipWithNext()
        .flatMap { (current, next) ->
          (current + next).combinations(2).map { it[0] to it[1] }.toList()
        }
  }

  private infix fun ClusterItem<T>.isSimilar(other: ClusterItem<T>): Boolean {
    return isSimilar(featurePrintProvider(this.value), featurePrintProvider(other.value))
  }

  private fun generateSeriesId(t1: ClusterItem<T>, t2: ClusterItem<T>): SeriesId {
    val mediaIds = listOf(idProvider(t1.value), idProvider(t2.value))
    return SeriesId.from(mediaIds)
  }
}
