package app.check.response

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * Properties that the library itself, not the app, sends with a check request; none by default.
 */
class InternalProps(private val values: Map<String, Any> = emptyMap()) : JsonConvertible {
    override fun toJson() = JSONObject(values)
}
