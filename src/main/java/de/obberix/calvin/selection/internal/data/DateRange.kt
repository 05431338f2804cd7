/*
 * Holds the start and end of a span of time.
 */
package de.obberix.calvin.selection.internal.data

import com.soywiz.klock.DateTime

internal data class DateRange(
    val startDate: DateTime,
    val endDate: DateTime,
)
