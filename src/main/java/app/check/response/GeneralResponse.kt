/*
 * Reads a plain ok, error and message reply from the server into a Response.
 */
package app.check.response

import app.json.JsonDeserializer
import org.json.JSONObject

data class GeneralResponse(
        val error: String?,
        val message: String?
): Response() {
    companion object : JsonDeserializer<GeneralResponse> {
        override fun deserialize(json: JSONObject) = GeneralResponse(
                json.optString("error", null),
                json.optString("message", null)
        ).also {
            // Unlike the optional text fields, a missing or non-boolean ok throws JSONException.
            it.ok = json.getBoolean("ok")
        }
    }
}
