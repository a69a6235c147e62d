/*
 * Converts an init reply that holds the session id, rid and play URL between JSON and a Response,
 * using deserialize and toJson.
 */
package app.check.response

import app.geometry.FieldSpec
import app.json.JsonConvertible
import app.json.JsonDeserializer
import org.json.JSONObject

data class InitResponse(
        var sid: String?,
        var rid: String?,
        var playUrl: String?
): Response(), JsonConvertible {
    companion object : JsonDeserializer<InitResponse> {
        val fieldSpecs = listOf(
                FieldSpec("ok", required = true),
                FieldSpec("sid", required = true),
                FieldSpec("rid", required = true),
                FieldSpec("playUrl", required = true)
        )

        override fun deserialize(json: JSONObject) = InitResponse(
                json.optString("sid", null),
                json.optString("rid", null),
                json.optString("playUrl", null)
        ).also {
            // A missing ok reads as false instead of throwing, and absent text fields become null.
            it.ok = json.optBoolean("ok", false)
        }
    }

    override fun toJson() = JSONObject().also {
        it.put("ok", ok)
        // Null text fields are left out of the written object.
        it.put("sid", sid)
        it.put("rid", rid)
        it.put("playUrl", playUrl)
    }
}
