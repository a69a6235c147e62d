package app.storage.files

import android.content.Context

/**
 * The cast throws if the activity thread has no application yet.
 */
object ContextExtractorUtil {
    /** The running application, taken from the process's activity thread. */
    fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
