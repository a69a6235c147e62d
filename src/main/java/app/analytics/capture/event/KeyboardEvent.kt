/*
 * Records whether the software keyboard became visible, with a time that defaults to construction,
 * as a JSON object.
 */
package app.analytics.capture.event

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * The software keyboard shown or hidden.
 */
class KeyboardEvent(private val visible: Boolean, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("visible", visible).put("time", time)
}
