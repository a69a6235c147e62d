/*
 * Holds one screen start or stop, with the screen's name, kind, duration and time, and writes them
 * as a flat JSON object.
 */
package app.analytics.capture.event

import app.json.JsonConvertible
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import org.json.JSONObject

/**
 * A screen that started or stopped; duration is -1 when unknown.
 */
class ViewEvent(
    private val name: String,
    private val type: ViewType,
    private val state: ViewState,
    private val duration: Long,
    private val time: Long
) : JsonConvertible {
    /**
     * Enums are written by name, so renaming a ViewType or ViewState constant changes the JSON;
     * duration passes through as given, -1 included.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("type", type.name).put("state", state.name).put("duration", duration).put("time", time)
}
