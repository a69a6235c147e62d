/*
 * Formats byte counts and view sizes as log text, and writes exceptions with their type, message
 * and stack trace at error level.
 */
package app.render

import android.util.Log
import app.perf.frame.ViewSize
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

object LogUtils {
    /** A size in bytes as text, e.g. 1536 gives "1.5 kB". */
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        // Dividing stops at TB, so 5 * 1024^5 bytes prints as "5120.0 TB".
        while (size >= 1024 && unit < units.lastIndex) {
            size /= 1024
            unit++
        }
        // Plain bytes keep their exact integer, and the US locale keeps the decimal separator a
        // dot.
        return if (unit == 0) "$bytes B" else String.format(java.util.Locale.US, "%.1f %s", size, units[unit])
    }

    fun logException(aspect: LogAspect, tag: String, e: Throwable) {
        Logger.e(aspect, tag, "${e.javaClass.simpleName}: ${e.message}\n${Log.getStackTraceString(e)}")
    }

    /** A size as text, e.g. "[324x720]". */
    fun toLogString(size: ViewSize) = "[${size.width}x${size.height}]"
}
