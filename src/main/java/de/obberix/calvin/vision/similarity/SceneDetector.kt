/*
 * Splits items into scenes. Items are ordered by time, clustered with feature-print distances and
 * a per-pair test, and each cluster is wrapped as a Scene keyed by its media ids.
 */
package de.obberix.calvin.vision.similarity

import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.MomentId
import de.obberix.calvin.data.isSimilar
import de.obberix.calvin.data.minus
import de.obberix.calvin.internal.plattClustered
import kotlin.math.min

internal class SceneDetector<T : Any>(
    private val idProvider: (T) -> MediaId,
    private val timestampProvider: (T) -> Long,
    private val momentIdProvider: (T) -> MomentId?,
    private val featurePrintProvider: (T) -> FeaturePrint?,
) {

  /**
   * Always true for a pair from different moments; two null moment ids count as the same moment.
   * Within one moment it is true only if the prints are not near-similar and d reaches
   * min(neighbour average + 0.138, 0.37). Example: an average of 0.1 gives 0.238, so d = 0.3
   * passes. With no neighbours the average is NaN, so a same-moment pair gives false.
   */
  private fun threshold(d: Double, neighbours: List<Double>, t1: T, t2: T): Boolean {
    val threshold = (neighbours.average() + 0.138)
    val inSameMoment = momentIdProvider(t1) == momentIdProvider(t2)
    val delta = min(threshold, 0.37)
    val nearSimilar = isSimilar(featurePrintProvider(t1), featurePrintProvider(t2))
    return if (inSameMoment) !nearSimilar && d >= delta else true
  }

  private fun distance(t1: T, t2: T): Double = featurePrintProvider(t1) - featurePrintProvider(t2)

  fun process(items: List<T>): List<Scene<T>> {
    val timestampComparator = compareBy<T> { timestampProvider(it) }
    // The media-id tie-break keeps the order stable for equal timestamps, so the same input always
    // clusters the same way.
    val scenes =
        items
            .sortedWith(comparator = timestampComparator.then { t1, t2 -> idProvider(t1).compareTo(idProvider(t2)) })
            .plattClustered(
                2,
                ::distance,
                ::threshold,
            )
            .map { scene ->
              val ids = scene.map { idProvider(it) }
              Scene.from(ids, scene)
            }
    return scenes
  }
}
