/*
 * Serializes a visit update with vid, sid and an optional referer into JSON.
 */
package app.check.response

import app.json.JsonConvertible
import org.json.JSONObject

data class UpdateRequest(
        var vid: String,
        var sid: String,
        var refererValue: String?,
        var refererSource: String?
): JsonConvertible {
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("vid", vid)
        json.put("sid", sid)
        // The referer fields use the keys referer and referer_source, and any null ones are
        // omitted.
        json.put("referer", refererValue)
        json.put("referer_source", refererSource)
        return json
    }
}
