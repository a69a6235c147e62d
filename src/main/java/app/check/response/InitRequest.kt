/*
 * Builds the JSON body of an init call by pairing the caller's key, vid and optional writer host
 * with the SDK version, user agent and device size.
 */
package app.check.response

import app.json.JsonConvertible
import app.storage.files.device.DeviceInfo
import app.storage.files.SdkInfo
import org.json.JSONObject

data class InitRequest(
        private val apiKey: String,
        private val vid: String,
        private val writerHost: String?
): JsonConvertible {
    /**
     * These values are captured once at construction rather than on each toJson call, and they are
     * left out of data-class equality.
     */
    private val version = SdkInfo.instance.version()
    private val userAgent = SdkInfo.instance.userAgent()
    private val deviceWidth = DeviceInfo.width().toInt()
    private val deviceHeight = DeviceInfo.height().toInt()

    override fun toJson() = JSONObject().also {
        it.put("key", apiKey)
        it.put("vid", vid)
        it.put("writerHost", writerHost)
        it.put("version", version)
        it.put("userAgent", userAgent)
        it.put("deviceWidth", deviceWidth)
        it.put("deviceHeight", deviceHeight)
    }
}
