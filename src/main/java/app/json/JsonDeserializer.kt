package app.json

import org.json.JSONObject

/**
 * Implemented by a model's companion object: builds the model from its JSON object.
 */
interface JsonDeserializer<T> {
    /**
     * Null is allowed, and JsonMapper passes it on to its caller.
     */
    fun deserialize(json: JSONObject): T?
}
