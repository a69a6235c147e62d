/*
 * Converts a check response between org.json objects and typed Kotlin data.
 * CheckResponse.deserialize reads the top-level keys, hands each nested object to its nested
 * class's companion deserializer, and then sets the inherited ok flag. toJson walks the same tree
 * in reverse, with each nested class writing itself. Required keys are read with get calls, which
 * throw JSONException when a key is missing or has the wrong type. Optional keys use opt calls
 * with fallbacks.
 */
package app.check.response

import app.geometry.FieldSpec
import app.json.JsonConvertible
import app.json.JsonDeserializer
import org.json.JSONObject

/**
 * Represents a check response
 */
data class CheckResponse(
    val vid: String?,
    val visitorUrl: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
): Response(), JsonConvertible {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("ok", this@CheckResponse.ok)
            // With org.json, putting a null value removes the key, so a null vid leaves no "vid"
            // entry. This is the same outcome as putOpt on the next line.
            put("vid", vid)
            putOpt("visitorUrl", visitorUrl)

            // put returns the object itself, never null, so the elvis branch runs only when
            // recording is null. That put of null leaves the key absent, which deserialize reads
            // back as a null recording.
            recording?.let { put("recording", it.toJson()) } ?: put("recording", null)
            analytics?.let { put("analytics", it.toJson()) } ?: put("analytics", null)

            put("options", options.toJson())
            put("consent", consent.toJson())
        }
    }

    /**
     * A missing recording block counts as disabled, so callers get false instead of null.
     */
    fun isRecordingEnabled() = recording?.ok ?: false

    /**
     * Recording sub-object of the CheckResponse
     */
    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ): JsonConvertible {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
                // A null sensitive is written as false, and deserialize reads it back as false, so
                // null does not survive a round trip.
                put("sensitive", sensitive ?: false)
            }
        }

        companion object: JsonDeserializer<RecordingSettings> {
            /**
             * Names each key that deserialize reads, paired with the flag FieldSpec takes; keep it
             * in step when fields are added or renamed.
             */
            val fieldSpecs: List<FieldSpec> = listOf(
                FieldSpec("ok", false),
                FieldSpec("writerHost", false),
                FieldSpec("sensitive", true)
            )

            /**
             * getBoolean and getString throw JSONException when ok or writerHost is missing, while
             * optBoolean gives false for an absent sensitive key, so the deserialized sensitive is
             * never null.
             */
            override fun deserialize(json: JSONObject): RecordingSettings {
                return RecordingSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost"),
                    sensitive = json.optBoolean("sensitive")
                )
            }
        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String,
    ): JsonConvertible {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
            }
        }

        companion object: JsonDeserializer<AnalyticsSettings> {
            val fieldSpecs: List<FieldSpec> = listOf(
                FieldSpec("ok", false),
                FieldSpec("writerHost", false),
            )

            /**
             * Both keys are required, and the JSONException from a missing one is not caught in
             * CheckResponse.deserialize, so a bad analytics block fails the whole response.
             */
            override fun deserialize(json: JSONObject): AnalyticsSettings {
                return AnalyticsSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost")
                )
            }
        }
    }

    /**
     * Consent sub-object of the CheckResponse
     */
    data class Consent(
        val ip: Boolean = false,
        val api: Boolean = false,
        val forms: Boolean = false
    ): JsonConvertible {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ip", ip)
                put("api", api)
                put("forms", forms)
            }
        }

        companion object: JsonDeserializer<Consent> {
            val fieldSpecs: List<FieldSpec> = listOf(
                FieldSpec("ip", true),
                FieldSpec("api", true),
                FieldSpec("forms", true)
            )

            /**
             * Each flag falls back to false when absent, matching the constructor defaults, so an
             * empty consent object yields Consent().
             */
            override fun deserialize(json: JSONObject): Consent {
                return Consent(
                    ip = json.optBoolean("ip", false),
                    api = json.optBoolean("api", false),
                    forms = json.optBoolean("forms", false)
                )
            }
        }
    }

    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean,
        val recordNetwork: Boolean,
        val canSwitchRenderingMode: Boolean,
        val mobileRenderingMode: String?
    ): JsonConvertible {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("storeGroup", storeGroup)
                put("mobileFramerate", mobileFramerate)
                put("mobileBitrate", mobileBitrate)
                put("mobileTargetHeight", mobileTargetHeight)
                put("maxRecordDuration", maxRecordDuration)
                put("mobileData", mobileData)
                put("recordNetwork", recordNetwork)
                put("canSwitchRenderingMode", canSwitchRenderingMode)
                // A null mode removes the key, and readRenderingMode then reads the absence back
                // as null.
                put("mobileRenderingMode", mobileRenderingMode)
            }
        }

        companion object: JsonDeserializer<SDKOptions> {
            val fieldSpecs: List<FieldSpec> = listOf(
                FieldSpec("storeGroup", false),
                FieldSpec("mobileFramerate", false),
                FieldSpec("mobileBitrate", false),
                FieldSpec("mobileTargetHeight", false),
                FieldSpec("maxRecordDuration", false),
                FieldSpec("mobileData", false),
                FieldSpec("recordNetwork", false),
                FieldSpec("canSwitchRenderingMode", true),
                FieldSpec("mobileRenderingMode", true),
            )

            // A literal "null" string is treated as a missing value
            private fun JSONObject.readRenderingMode(): String? {
                // Android's JSONObject.optString turns a JSON null into the text "null" instead of
                // the fallback, so {"mobileRenderingMode": null} would otherwise come out as that
                // string.
                val value = optString("mobileRenderingMode", null)
                return if (value == "null") null else value
            }

            /**
             * getInt truncates any JSON number, so a mobileFramerate of 29.97 becomes 29. The five
             * int fields, storeGroup and mobileData are required. When absent, recordNetwork falls
             * back to false and canSwitchRenderingMode to true.
             */
            override fun deserialize(json: JSONObject): SDKOptions {
                return SDKOptions(
                    storeGroup = json.getString("storeGroup"),
                    mobileFramerate = json.getInt("mobileFramerate"),
                    mobileBitrate = json.getInt("mobileBitrate"),
                    mobileTargetHeight = json.getInt("mobileTargetHeight"),
                    maxRecordDuration = json.getInt("maxRecordDuration"),
                    mobileData = json.getBoolean("mobileData"),
                    recordNetwork = json.optBoolean("recordNetwork", false),
                    canSwitchRenderingMode = json.optBoolean("canSwitchRenderingMode", true),
                    mobileRenderingMode = json.readRenderingMode(),
                )
            }
        }
    }

    companion object: JsonDeserializer<CheckResponse> {
        /**
         * options and consent use getJSONObject, so a response missing either throws
         * JSONException. recording and analytics use optJSONObject, which returns null for an
         * absent or non-object value and leaves those fields null.
         */
        override fun deserialize(json: JSONObject) = CheckResponse(
            vid = json.optString("vid", null),
            visitorUrl = json.optString("visitorUrl", null),
            recording = json.optJSONObject("recording")?.let {
                RecordingSettings.deserialize(it)
            },
            analytics = json.optJSONObject("analytics")?.let {
                AnalyticsSettings.deserialize(it)
            },
            options = SDKOptions.deserialize(json.getJSONObject("options")),
            consent = Consent.deserialize(json.getJSONObject("consent")),
        ).also {
            // ok is not a constructor field, so it is set after construction. A response without
            // "ok" is treated as not ok.
            it.ok = json.optBoolean("ok", false)
        }
    }
}
