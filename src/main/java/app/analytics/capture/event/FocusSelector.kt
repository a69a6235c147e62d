package app.analytics.capture.event

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * A view, by its selector, that was clicked or gained or lost focus.
 */
class FocusSelector(private val selector: String, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    /**
     * The time defaults to construction, in milliseconds since the epoch.
     */
    override fun toJson(): JSONObject = JSONObject().put("selector", selector).put("time", time)
}
