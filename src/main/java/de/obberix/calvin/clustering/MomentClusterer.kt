package de.obberix.calvin.clustering

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.Moment
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.haversine
import de.obberix.calvin.internal.plattClustered
import kotlin.math.absoluteValue
import kotlin.math.ln

/**
 * MomentClusterer – clustering of photos / videos into moments.
 *
 * The class **wraps** the generic helper [plattClustered] and
 * adds:
 *
 *   * A time→geo **distance function** combining seconds and metres.
 *   * A **gap condition** that splits clusters when the distance is notably
 *     larger than the average neighbour distance *or* when a
 *     hard time limit is exceeded.
 */
class MomentClusterer {

  init {
    freeze(this)
  }

  /* ------------------------------------------------------------------ */
  /*  Public API                                                        */
  /* ------------------------------------------------------------------ */

  /**
   * Clusters [mediaItems], sorted by timestamp and id, into *Moments*.
   */
  fun cluster(mediaItems: List<MediaItem>): List<Moment> =
    mediaItems.sortedWith(compareBy<MediaItem> { it.metadata.timestamp }.thenBy { it.id })
      .plattClustered(5, ::distance, ::threshold)
      .map { group ->
        Moment.from(group)
      }

  /* ------------------------------------------------------------------ */
  /*  Internal helpers                                                  */
  /* ------------------------------------------------------------------ */

  /**
   * A gap is **valid** → cluster split – if one of the following is true:
   *
   * 1. `currentDistance ≥ mean(neighbourDistances) + DEFAULT_K` *and* the time
   *    gap between the items is above 2 min.
   *
   * 2. The time gap is above 30 min – regardless of location.
   *
   * @param currentDistance   current edge weight
   * @param neighbourDistances distances of the neighbouring edges
   * @return `true` → start a new cluster at this point; `false` → keep merging
   */
  private fun threshold(
    currentDistance: Double,
    neighbourDistances: List<Double>,
    lhs: MediaItem,
    rhs: MediaItem,
  ) =
    currentDistance >= neighbourDistances.average() + DEFAULT_K &&
      (rhs.metadata.timestamp - lhs.metadata.timestamp).absoluteValue > 120000 ||  (rhs.metadata.timestamp - lhs.metadata.timestamp).absoluteValue > 1800000
  /**
   * Computes a **combined distance**:
   *
   *     ln( d_geo_m / (Δt_sec + 0.01) + Δt_sec + d_geo_m + 0.01 )
   *
   * If either item lacks GPS we fall back to `d_geo = 1.0`.
   *
   * @param lhs left neighbour
   * @param rhs right neighbour
   *
   * @return combined distance
   */
  private fun distance(lhs: MediaItem, rhs: MediaItem): Double {
    val timeDiff: Double =
      (rhs.metadata.timestamp.convert(1000L)  -lhs.metadata.timestamp.convert(1000L)).absoluteValue.toDouble()
    val lhsCoordinates: Coordinate? = lhs.metadata.coordinate
    val rhsCoordinates: Coordinate? = rhs.metadata.coordinate
    // Without both coordinates the geo term is 1.0, so two such items in the same second score
    // ln(101.01) ≈ 4.62.
    val distance = if (lhsCoordinates != null && rhsCoordinates != null) haversine(lhsCoordinates, rhsCoordinates)*1000 else 1.0
    // The 0.01 terms keep the divisor and the log argument positive. Example: 60 s and 100 m give
    // 1.67 + 60 + 100 + 0.01 ≈ 161.68, and ln of that is about 5.09.
    val distBase = distance / (timeDiff + 0.01) + timeDiff + distance + 0.01
    return ln(distBase)
  }

  /* ------------------------------------------------------------------ */
  /*  constants for the split threshold.                                */
  /* ------------------------------------------------------------------ */

  companion object{
    // offset added to the average neighbour distance in [threshold]
    private val DEFAULT_K: Double = ln(17.0)
  }

}
