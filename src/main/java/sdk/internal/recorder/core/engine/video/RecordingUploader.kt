package sdk.internal.recorder.core.engine.video

import android.os.Handler
import android.os.Looper
import app.check.response.GeneralResponse
import app.check.response.InitResponse
import app.core.SdkSettings
import app.render.LogUtils
import app.render.Logger
import app.sdk.core.base.util.concurrent.executor.ThreadUtils
import app.storage.files.FileUtil
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import sdk.internal.recorder.core.api.request.postJson
import java.net.URLEncoder

/**
 * Sends records, off the main thread, with their init response's ids to the check response's
 * writer host. A sent record goes to the cleaner; a record that is not sent is marked failed, for
 * a later run to send. Records of a cached session are reported to the cache handler.
 */
class RecordingUploader {
    private val executor = ThreadUtils.createFixedPool(1, "recording-upload")
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds "session/index" of records on their way. An entry is removed in onSent, on the main
     * thread.
     */
    private val uploading = mutableSetOf<String>()

    fun uploadSession(crash: Boolean, sessionKey: String, closing: Boolean) {
        Logger.i(LogAspect.PRIVATE, "RecordingUploader", "Uploading session=[$sessionKey] crash=[$crash] closing=[$closing]")
        upload(sessionKey)
    }

    /** What former runs left is sent by the cache handler. */
    fun uploadAll() = SdkSettings.cacheHandler().checkCachedSessions()

    /** Sends the saved records of a session of this run. */
    fun upload(sessionName: String) {
        val session = SdkSettings.renderingSettings().getSessionByKey(sessionName) ?: return
        // May be null; then every record of the session is marked failed.
        val writerHost = session.getCheckResponseOrNull()?.recording?.writerHost
        // Only indexes below recordCounter whose file still exists; records already cleaned are
        // skipped.
        for (index in 0 until session.recordCounter) {
            if (FileUtil.sessionRecordPath(false, sessionName, index).exists()) {
                send(sessionName, index, writerHost, session.getInitResponse(index.toString()), false)
            }
        }
    }

    /** Sends a cached session's record; one without ids asks for them first. */
    fun uploadRecording(sessionName: String, fromCache: Boolean, index: Int) {
        val cacheHandler = SdkSettings.cacheHandler()
        val initResponse = cacheHandler.getInitResponse(index.toString())
        // A record without ids is not sent now; its init is asked for instead.
        if (initResponse == null) {
            SdkSettings.recordSettingsSender().sendInitRequest(true, sessionName, index.toString())
            return
        }
        send(sessionName, index, cacheHandler.getCheckResponse()?.recording?.writerHost, initResponse, fromCache)
    }

    /** A record already on its way is not sent twice. */
    private fun send(sessionName: String, index: Int, writerHost: String?, initResponse: InitResponse?, fromCache: Boolean) {
        if (!uploading.add("$sessionName/$index")) return
        // The record is read on the calling thread before the upload is queued.
        val record = FileUtil.readText(FileUtil.sessionRecordPath(false, sessionName, index))
        executor.execute {
            val sent = try {
                // A missing host, ids or record counts as not sent, the same as a failed request.
                writerHost != null && initResponse != null && record != null && GeneralResponse.deserialize(postJson(
                    "$writerHost/upload?sid=${URLEncoder.encode(initResponse.sid, "UTF-8")}&rid=${URLEncoder.encode(initResponse.rid, "UTF-8")}",
                    record)).ok
            } catch (e: Exception) {
                LogUtils.logException(LogAspect.PRIVATE, "RecordingUploader", e)
                false
            }
            main.post { onSent(sessionName, index, fromCache, sent) }
        }
    }

    private fun onSent(sessionName: String, index: Int, fromCache: Boolean, sent: Boolean) {
        uploading.remove("$sessionName/$index")
        if (sent) {
            SdkSettings.recordingCleaner().cleanRecording(sessionName, fromCache, index.toString())
        } else {
            FileUtil.videoImagesFiles(true, true, sessionName, index.toString())
            FileUtil.markUploadFailed(sessionName, index)
        }
        if (fromCache) {
            val cacheHandler = SdkSettings.cacheHandler()
            if (sent) {
                // Passes true when the session's frame folder is no longer worth handling.
                cacheHandler.onRecordingUploaded(!FileUtil.isFolderWorthHandling(FileUtil.videoImagesFiles(true, false, sessionName)))
            } else {
                cacheHandler.onUploadError()
            }
        }
    }
}
