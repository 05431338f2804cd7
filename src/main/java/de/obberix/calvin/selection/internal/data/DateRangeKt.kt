/*
 * Maps timestamps onto logical days and parts of the day. A day begins at 05:00, so hours 0 to 4
 * count with the previous day. The hour ranges below drive both functions, and each returns a
 * DateRange built from the input's calendar date.
 */
@file:JvmName("DateRangeKt")

package de.obberix.calvin.selection.internal.data

import com.soywiz.klock.DateTime
import com.soywiz.klock.DateTimeSpan
import de.obberix.calvin.data.MediaItem

private val RANGE_MORNING = 5..11

private val RANGE_AFTERNOON = 12..16

private val RANGE_EVENING = 17..20

private val RANGE_NIGHT = 21..23

private val RANGE_NIGHT_PREVIOUS_DAY = 0..4

/**
 * Reads the item's metadata timestamp as a klock DateTime.
 */
internal fun MediaItem.datetime() = metadata.timestamp.let { DateTime(it) }

/**
 * Returns 05:00 on the logical day to 05:00 on the next. For example, 03:00 on the 10th gives the
 * 9th 05:00 to the 10th 05:00, while 14:00 on the 10th gives the 10th 05:00 to the 11th 05:00.
 */
internal fun logicalDay(dateTime: DateTime): DateRange {
    val today = DateTime(
        year = dateTime.year,
        month = dateTime.month,
        day = dateTime.dayOfMonth,
        hour = 5,
        minute = 0,
        second = 0,
    ).takeIf { dateTime.hours !in RANGE_NIGHT_PREVIOUS_DAY }
        ?: (DateTime(
            year = dateTime.year,
            month = dateTime.month,
            day = dateTime.dayOfMonth,
            hour = 5,
            minute = 0,
            second = 0,
        ) - DateTimeSpan(days = 1))

    val nextDay = today + DateTimeSpan(days = 1)

    return DateRange(
        startDate = today,
        endDate = nextDay
    )
}

internal fun daytime(dateTime: DateTime): DateRange {
    //morning 05:00 - 11:59
    //afternoon 12:00 - 16:59
    //evening 17:00 - 20:59
    //night 21:00 - 04:59
    val minusOneMillis = DateTimeSpan(milliseconds = 0.1)
    val today = DateTime.invoke(
        year = dateTime.year,
        month = dateTime.month,
        day = dateTime.dayOfMonth,
        hour = 0,
        minute = 0,
        second = 0,
    )
    val currentHour = dateTime.hours
    // Each range ends just before the next one starts, by subtracting minusOneMillis from the
    // boundary hour.
    return if (currentHour in RANGE_MORNING) {
        DateRange(
            startDate = today + DateTimeSpan(hours = 5),
            endDate = today + DateTimeSpan(hours = 12) - minusOneMillis,
        )
    } else if (currentHour in RANGE_AFTERNOON) {
        DateRange(
            startDate = today + DateTimeSpan(hours = 12),
            endDate = today + DateTimeSpan(hours = 17) - minusOneMillis,
        )
    } else if (currentHour in RANGE_EVENING) {
        DateRange(
            startDate = today + DateTimeSpan(hours = 17),
            endDate = today + DateTimeSpan(hours = 21) - minusOneMillis,
        )
    } else if (currentHour in RANGE_NIGHT || currentHour in RANGE_NIGHT_PREVIOUS_DAY) {
        // the night begins on the day before when the time is after midnight
        val nightDay = if (currentHour in RANGE_NIGHT) today else today - DateTimeSpan(days = 1)
        // Example: 02:00 on the 10th yields 21:00 on the 9th to just before 05:00 on the 10th.
        DateRange(
            startDate = nightDay + DateTimeSpan(hours = 21),
            endDate = (nightDay + DateTimeSpan(days = 1) + DateTimeSpan(hours = 5)) - minusOneMillis,
        )
    } else {
        DateRange(startDate = dateTime, endDate = dateTime)
    }
}
