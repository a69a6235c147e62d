package app.render

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * The library's log: each line goes to the Android log under its tag, with its aspect in front.
 */
object Logger {
    /**
     * log writes at debug level.
     */
    fun log(aspect: LogAspect, tag: String, message: String) = d(aspect, tag, message)

    fun v(aspect: LogAspect, tag: String, message: String) {
        // Every level puts the aspect in brackets first, e.g. "[PUBLIC] message", under the
        // caller's tag.
        Log.v(tag, "[$aspect] $message")
    }

    fun d(aspect: LogAspect, tag: String, message: String) {
        Log.d(tag, "[$aspect] $message")
    }

    fun i(aspect: LogAspect, tag: String, message: String) {
        Log.i(tag, "[$aspect] $message")
    }

    fun e(aspect: LogAspect, tag: String, message: String) {
        Log.e(tag, "[$aspect] $message")
    }
}
