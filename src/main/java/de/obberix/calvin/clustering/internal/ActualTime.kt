package de.obberix.calvin.clustering.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Calendar dates of timestamps in the device's time zone.
 */
internal object ActualTime {
    /** The local date of an epoch millisecond timestamp, e.g. "2024-07-14". */
    fun timestampToDate(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(timestamp))
}
