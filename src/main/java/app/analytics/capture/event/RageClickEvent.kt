package app.analytics.capture.event

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * Repeated clicks on one view, by its selector.
 */
class RageClickEvent(private val selector: String, private val count: Int, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    /**
     * The click count is written as given, next to the selector.
     */
    override fun toJson(): JSONObject = JSONObject().put("selector", selector).put("count", count).put("time", time)
}
