package app.analytics.capture.event

import app.json.JsonConvertible
import app.geometry.JsonPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * The points of a touch with more than one finger.
 */
class MultitouchEvent(private val points: List<JsonPoint>, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    /**
     * Each point writes its own JSON, in list order. An empty list gives an empty array.
     */
    override fun toJson(): JSONObject = JSONObject().put("points", JSONArray(points.map { it.toJson() })).put("time", time)
}
