package app.cache.settings.mapper

import app.json.JsonDeserializer
import org.json.JSONObject
import java.util.concurrent.atomic.LongAdder

class JsonMapper private constructor() {
    /** Reads a model from JSON text through its class's companion JsonDeserializer. */
    fun <T> fromJson(json: String, type: Class<T>): T? {
        // The type must have a public Companion field implementing JsonDeserializer<T>. Otherwise
        // the field lookup or the cast throws.
        @Suppress("UNCHECKED_CAST")
        val deserializer = type.getField("Companion").get(null) as JsonDeserializer<T>
        return deserializer.deserialize(JSONObject(json))
    }

    companion object {
        private val instance = JsonMapper()
        /**
         * A LongAdder, so several threads can add to the count without a lock.
         */
        private val networkMonitor = LongAdder()

        fun instance() = instance

        /** The bytes that the library sent over the network in the current session. */
        fun networkMonitor() = networkMonitor
    }
}
