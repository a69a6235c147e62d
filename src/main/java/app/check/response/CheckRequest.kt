/*
 * Builds the JSON body of a check call from the caller's identifiers, plus internal properties and
 * the SDK user agent.
 */
package app.check.response

import app.json.JsonConvertible
import app.storage.files.SdkInfo
import org.json.JSONObject

data class CheckRequest(
        val apiKey: String,
        val vid: String?,
        val uid: String?,
        val sessionProps: JSONObject?,
        val customVid: String?
): JsonConvertible {
    /**
     * These are body properties, so data-class equals and copy ignore them, and a copy starts
     * again from the defaults.
     */
    var internalProps = InternalProps()
    var userAgent: String = SdkInfo.instance.userAgent()

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("key", apiKey)
        json.put("vid", vid)
        json.put("customVid", customVid)
        json.put("uid", uid)
        json.put("props", sessionProps)
        json.put("internalProps", internalProps.toJson())
        json.put("userAgent", userAgent)
        return json
    }
}
