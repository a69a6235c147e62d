/*
 * Holds one recording's index and its formatted start and close times, parsed from a session entry
 * and written back out by toJson.
 */
package app.check.response

import app.json.JsonConvertible
import app.storage.files.time.TimeFormat
import org.json.JSONObject

data class RecordData(
        val index: Int,
        val timeStart: String,
        val timeClose: String
): JsonConvertible {
    // Close time is the start time plus the recording duration
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long): this(
            recordingOrder.toInt(),
            TimeFormat.format(recordingStart),
            TimeFormat.format(recordingStart + recordingDuration)
    )

    override fun toJson() = JSONObject().also {
        it.put("index", index)
        it.put("timeStart", timeStart)
        it.put("timeClose", timeClose)
    }

    companion object {
        /**
         * A non-numeric order throws NumberFormatException, and a missing session_start or
         * session_duration throws JSONException; for example, start 1000 with duration 500 formats
         * 1000 and 1500.
         */
        fun parse(recordingOrder: String, json: JSONObject) = RecordData(
                recordingOrder,
                json.getLong("session_start"),
                json.getLong("session_duration")
        )
    }
}
