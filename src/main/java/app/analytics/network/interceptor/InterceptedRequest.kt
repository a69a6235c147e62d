package app.analytics.network.interceptor

import app.json.JsonConvertible
import org.json.JSONObject

/**
 * A network request of the app: where it went, its answer and how long it took.
 */
class InterceptedRequest(
    private val url: String,
    private val method: String,
    private val status: Int,
    private val duration: Long,
    private val time: Long = System.currentTimeMillis()
) : JsonConvertible {
    /**
     * Status and duration are written as given. The time defaults to when this object is built,
     * not when the request started.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("url", url).put("method", method).put("status", status).put("duration", duration).put("time", time)
}
