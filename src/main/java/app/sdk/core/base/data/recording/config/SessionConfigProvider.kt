package app.sdk.core.base.data.recording.config

import app.storage.files.SdkInfo
import org.json.JSONObject
import sdk.internal.recorder.core.engine.video.limits.FrameLimits

/**
 * A change in the version or in either frame limit changes this text, so records kept under the
 * old values no longer match.
 */
object SessionConfigProvider {
    /** The recording configuration in use now, as JSON text: a record kept under another one is not valid. */
    fun current(): String = JSONObject()
        .put("version", SdkInfo.instance.version())
        .put("frameHigh", FrameLimits.highValue)
        .put("frameLow", FrameLimits.lowValue)
        .toString()
}
