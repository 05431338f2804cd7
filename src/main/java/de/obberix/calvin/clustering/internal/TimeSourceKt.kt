/*
 * Returns wall-clock epoch time as a Duration, ignoring the receiver TimeSource's own clock.
 */
package de.obberix.calvin.clustering.internal

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

@OptIn(ExperimentalTime::class)
internal fun TimeSource.now(): Duration {
    return System.currentTimeMillis().milliseconds
}
