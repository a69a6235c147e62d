package app.render.simplified

import app.geometry.TimedValue
import app.json.JsonConvertible
import org.json.JSONObject

/**
 * The rendering mode, from the given time on. The session keeps
 * it only when it differs from the last one.
 */
class RenderingModeEvent(private val mode: String) : TimedValue<String>, JsonConvertible {
    /**
     * Defaults to the time of creation. setTimestamp replaces it, and toJson writes whichever time
     * was set last.
     */
    private var time = System.currentTimeMillis()

    override fun value() = mode

    override fun setTimestamp(timestamp: Long) {
        time = timestamp
    }

    override fun toJson(): JSONObject = JSONObject().put("mode", mode).put("time", time)
}
