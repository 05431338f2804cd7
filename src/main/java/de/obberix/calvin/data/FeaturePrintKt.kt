package de.obberix.calvin.data

import de.obberix.calvin.data.MobileNetFeaturePrint.Companion.isSimilar
import de.obberix.calvin.data.MobileNetFeaturePrint.Companion.minus

/**
 * Cosine distance of two MobileNet prints; a missing print or another kind counts as distance 1.0
 * (similarity 0).
 */
operator fun FeaturePrint?.minus(other: FeaturePrint?): Double =
    if (this is MobileNetFeaturePrint && other is MobileNetFeaturePrint) this - other else 1.0

/** True when both prints are MobileNet prints that are near duplicates. */
fun isSimilar(first: FeaturePrint?, second: FeaturePrint?): Boolean =
    first is MobileNetFeaturePrint && first.isSimilar(second)
