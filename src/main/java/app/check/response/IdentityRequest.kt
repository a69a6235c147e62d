/*
 * Serializes a visitor id with an optional uid and props into JSON, leaving out the key of any
 * null value.
 */
package app.check.response

import app.json.JsonConvertible
import org.json.JSONObject

class IdentityRequest(
        val vid: String,
        val uid: String?,
        val props: JSONObject?
): JsonConvertible {
    override fun toJson() = JSONObject().also {
        it.put("vid", vid)
        it.put("uid", uid)
        it.put("props", props)
    }
}
