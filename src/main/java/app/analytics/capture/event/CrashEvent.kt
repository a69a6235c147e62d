/*
 * Records an app failure's message and its time, which defaults to construction time, as a JSON
 * object.
 */
package app.analytics.capture.event

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * An uncaught failure of the app.
 */
class CrashEvent(private val message: String, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("message", message).put("time", time)
}
