/*
 * Works through the cached sessions on disk one at a time. checkCachedSessions lists the sessions
 * folder once, queues each folder name and opens the first as a CachedSessionInstance. That
 * instance becomes the single current session, and check responses, init responses and upload
 * callbacks are forwarded to it. openNextSession takes the next name from the front of the queue,
 * either when a session deletes itself or after an upload error. Until a session is opened, the
 * forwarding calls do nothing and the getters return null.
 */
package app.cache.session

import app.check.response.CheckResponse
import app.check.response.InitResponse
import app.core.SdkSettings
import app.render.Logger
import app.storage.files.FileUtil
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.io.File

class CacheHandler {

    companion object {
        private const val LOG_TAG = "CacheHandler"
    }

    val renderingSettings: RenderingSettings by lazy { SdkSettings.renderingSettings() }

    /**
     * Set before scanning, so later calls return at once even if new session folders have appeared
     * since.
     */
    private var scanned = false
    /**
     * Stays null when the sessions folder is missing or cannot be listed; otherwise it is a
     * first-in, first-out queue of folder names.
     */
    private var cachedSessionNames: MutableList<String>? = null
    private var session: CachedSessionInstance? = null

    fun checkCachedSessions() {
        if (scanned) return
        scanned = true

        val sessionsRoot = File(FileUtil.sessionsPath)
        if (sessionsRoot.exists()) {
            val files = sessionsRoot.listFiles()
            if (files != null) {

                cachedSessionNames = arrayListOf()
                for (file in files) {
                    Logger.log(LogAspect.PRIVATE, LOG_TAG, "checkCachedSessions(): looking at file=[${file.name}]")
                    cachedSessionNames?.add(file.name)
                }
            }
        }

        openNextSession()
    }

    fun getSessionName(): String? = session?.getSessionId()

    fun openNextSession() {
        // The mutable property is copied to a local so Kotlin can smart-cast it after the null
        // check.
        val cachedSessionNames = cachedSessionNames
        if (cachedSessionNames != null && cachedSessionNames.isNotEmpty()) {
            // Removing the name means it is opened only once. An empty queue leaves the current
            // session in place.
            openSession(cachedSessionNames.removeAt(0))
        }
    }

    fun finishRecording(withinSession: Boolean) {
        val cachedSession = session
        if (cachedSession != null) {
            // true uploads the session's recordings; false removes its video data, then its
            // directory, which also advances to the next session.
            when (withinSession) {
                true -> cachedSession.uploadRecordings()
                false -> {
                    cachedSession.deleteDataFiles()
                    cachedSession.deleteCachedDataAndNotify()
                }
            }
        }
    }

    fun getCheckResponse(): CheckResponse? {
        return session?.getCheckResponse()
    }

    fun onRecordingUploaded(cleaned: Boolean) {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "recordingDataUploaded()")
        val cachedSession = session
        if (cachedSession != null) {
            // true means the session is done, so it is deleted and the handler moves on; false
            // runs uploadRecordings again for what remains.
            if (cleaned) {
                cachedSession.deleteCachedDataAndNotify()
            } else {
                cachedSession.uploadRecordings()
            }
        }
    }

    fun onUploadError() {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "uploadError()")
        openNextSession()
    }

    fun setCheckResponse(checkResponse: CheckResponse) {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "setCheckResponse()")
        session?.setCheckResponse(checkResponse)
    }

    fun setInitResponse(initResponse: InitResponse, key: String) {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "setInitResponse()")
        session?.setInitResponse(initResponse, key)
    }

    fun getInitResponse(key: String): InitResponse? {
        return session?.getInitResponse(key)
    }

    private fun openSession(sessionName: String) {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "processCachedSession(): would handle sessionName=[$sessionName]")

        // Replaces the current session. The constructor loads cached responses from disk first, so
        // checkSession can skip requests that were already answered.
        session = CachedSessionInstance(sessionName)
        session?.checkSession()
    }
}
