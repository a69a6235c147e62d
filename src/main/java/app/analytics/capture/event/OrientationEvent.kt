package app.analytics.capture.event

import app.geometry.TimedValue
import app.json.JsonConvertible
import org.json.JSONObject

/**
 * The screen's rotation (a Surface.ROTATION_ value), from the given time on. The session keeps
 * it only when it differs from the last one.
 */
class OrientationEvent(private val rotation: Int) : TimedValue<Int>, JsonConvertible {
    private var time = System.currentTimeMillis()

    override fun value() = rotation

    fun rotation() = rotation

    override fun setTimestamp(timestamp: Long) {
        time = timestamp
    }

    /**
     * The raw Surface.ROTATION_ constant is written, not degrees. DeviceInfo.rotation multiplies
     * the constant by 90 to get degrees.
     */
    override fun toJson(): JSONObject = JSONObject().put("rotation", rotation).put("time", time)
}
