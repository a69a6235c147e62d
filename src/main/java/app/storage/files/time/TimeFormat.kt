package app.storage.files.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a time in milliseconds as ISO 8601 in UTC, e.g. 1970-01-01T00:00:01.250Z for 1250.
 */
object TimeFormat {
    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe to share.
     */
    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))
}
