package app.analytics.capture.event

import app.geometry.TimedValue
import app.json.JsonConvertible
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import org.json.JSONObject

/**
 * The event tracking mode, from the given time on. The session keeps
 * it only when it differs from the last one.
 */
class EventTrackingModeEvent(private val mode: EventTrackingMode) : TimedValue<EventTrackingMode>, JsonConvertible {
    /**
     * The mode is written by its enum name, so renaming a constant changes the JSON that is sent.
     */
    private var time = System.currentTimeMillis()

    override fun value() = mode

    override fun setTimestamp(timestamp: Long) {
        time = timestamp
    }

    override fun toJson(): JSONObject = JSONObject().put("mode", mode.name).put("time", time)
}
