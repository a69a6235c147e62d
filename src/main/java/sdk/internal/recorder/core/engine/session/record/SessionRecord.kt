/*
 * Holds one saved part of a session and writes it as the JSON object that is stored as the record
 * file, which is what RecordingUploader later reads and posts. Field names become snake_case keys,
 * each event list becomes an array of its items' own JSON, and the settings object is nested as
 * given.
 */
package sdk.internal.recorder.core.engine.session.record

import app.json.JsonConvertible
import org.json.JSONArray
import org.json.JSONObject

/**
 * One saved part of a session: its events, the settings it was taken under, its place and times,
 * and the size of what was recorded.
 */
class SessionRecord(
    private val multitouches: List<JsonConvertible>,
    private val selectors: List<JsonConvertible>,
    private val rageClicks: List<JsonConvertible>,
    private val views: List<JsonConvertible>,
    private val orientations: List<JsonConvertible>,
    private val keyboardEvents: List<JsonConvertible>,
    private val requests: List<JsonConvertible>,
    private val connections: List<JsonConvertible>,
    private val renderingModes: List<JsonConvertible>,
    private val trackingModes: List<JsonConvertible>,
    private val crashes: List<JsonConvertible>,
    private val renderingData: List<JsonConvertible>,
    private val gestures: List<JsonConvertible>,
    private val settings: JSONObject,
    private val index: Int,
    private val isClosing: Boolean,
    private val sessionStart: Long,
    private val sessionDuration: Long,
    private val videoStart: Long,
    private val orientationX: Float,
    private val orientationY: Float,
    private val width: Int,
    private val height: Int,
    private val frameHigh: Int,
    private val frameLow: Int
) : JsonConvertible {
    /**
     * Maps every event through its own toJson and keeps the list order. An empty list still yields
     * an empty array, so every event key is present in every record, which the tests rely on when
     * they call getJSONArray for each list.
     */
    private fun array(events: List<JsonConvertible>) = JSONArray(events.map { it.toJson() })

    /**
     * The orientation floats go in as doubles, so a value such as 0.1f is written with the float's
     * exact binary value, 0.10000000149011612, rather than as 0.1. The other fields go in
     * unchanged.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("multitouches", array(multitouches))
        .put("selectors", array(selectors))
        .put("rage_clicks", array(rageClicks))
        .put("views", array(views))
        .put("orientations", array(orientations))
        .put("keyboard_events", array(keyboardEvents))
        .put("requests", array(requests))
        .put("connections", array(connections))
        .put("rendering_modes", array(renderingModes))
        .put("tracking_modes", array(trackingModes))
        .put("crashes", array(crashes))
        .put("rendering_data", array(renderingData))
        .put("gestures", array(gestures))
        .put("settings", settings)
        .put("index", index)
        .put("closing", isClosing)
        .put("session_start", sessionStart)
        .put("session_duration", sessionDuration)
        .put("video_start", videoStart)
        .put("orientation_x", orientationX.toDouble())
        .put("orientation_y", orientationY.toDouble())
        .put("width", width)
        .put("height", height)
        .put("frame_high", frameHigh)
        .put("frame_low", frameLow)
}
