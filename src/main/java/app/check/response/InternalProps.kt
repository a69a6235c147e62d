package app.check.response

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * Properties that the library itself, not the app, sends with a check request; it sets none.
 */
class InternalProps : JsonConvertible {
    /**
     * A new, empty object on every call.
     */
    override fun toJson() = JSONObject()
}
