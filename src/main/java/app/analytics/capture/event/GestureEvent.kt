package app.analytics.capture.event

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * A gesture the user made, by its name.
 */
class GestureEvent(private val gesture: String, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    /**
     * The gesture name is written as given. The time defaults to construction.
     */
    override fun toJson(): JSONObject = JSONObject().put("gesture", gesture).put("time", time)
}
