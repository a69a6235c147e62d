package sdk.internal.recorder.core.util.store

import org.json.JSONObject

/**
 * Text values by key, read from and written as one JSON object.
 */
class KeyValueStore(json: String?) {
    /**
     * Null starts an empty store. Text that is not a JSON object throws JSONException.
     */
    private val values = JSONObject(json ?: "{}")

    fun put(key: String, value: String) {
        values.put(key, value)
    }

    /**
     * A missing key gives null; a value that is not text is given as its string form.
     */
    fun get(key: String): String? = values.optString(key, null)

    fun remove(key: String) {
        values.remove(key)
    }

    /** Which session a visitor's video belongs to. */
    fun putVideoSession(vid: String, sessionKey: String) = put("video:$vid", sessionKey)

    override fun toString(): String = values.toString()
}
