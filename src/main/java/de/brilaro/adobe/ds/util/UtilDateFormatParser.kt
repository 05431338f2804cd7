package de.brilaro.adobe.ds.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * Parsing stops after the seconds, so a trailing ".606" is ignored and milliseconds are dropped.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

/*
Parses payloads like <2017-10-02T08:53:17> in the default time zone, e.g.

"updated":"2017-10-13T11:02:58",
"created":"2017-10-13T11:02:47.606",
"captureDate":"2017-01-22T14:16:17",
*/
fun String.timeValue(): Long? {
    try {
        return dateFormat.parse(this)?.time
    } catch (parseEx: ParseException) {
        LoggerFactory.getLogger(SimpleDateFormat::class.java).error("Failed to parse date of $this", parseEx)
        // Unparseable input yields null; the failure is only logged.
        return null
    }
}
