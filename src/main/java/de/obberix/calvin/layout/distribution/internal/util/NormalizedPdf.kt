package de.obberix.calvin.layout.distribution.internal.util

import kotlin.math.exp

/**
 * Density of the normal distribution scaled to a peak of 1 at [mean]: 1 at the mean, about 0.61
 * one [std] away.
 */
internal fun normalizedPdf(x: Double, mean: Double, std: Double): Double =
    exp(-((x - mean) * (x - mean)) / (2 * std * std))
