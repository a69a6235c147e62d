package app.analytics.capture.event

import app.geometry.TimedValue
import app.json.JsonConvertible
import org.json.JSONObject

/**
 * The device's connection, from the given time on. The session keeps
 * it only when it differs from the last one.
 */
class ConnectionEvent(private val status: String) : TimedValue<String>, JsonConvertible {
    /**
     * Defaults to the time of creation. setTimestamp replaces it, and toJson writes whichever time
     * was set last.
     */
    private var time = System.currentTimeMillis()

    override fun value() = status

    override fun setTimestamp(timestamp: Long) {
        time = timestamp
    }

    override fun toJson(): JSONObject = JSONObject().put("status", status).put("time", time)
}
