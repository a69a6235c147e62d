/*
 * Drives the upload of one cached session folder. Construction loads any saved check response and
 * per-recording init responses. checkSession then either asks for a check response or goes on to
 * checkRecordSettings. checkRecordSettings collects the upload-failed recording keys and sends an
 * init request for each key that has no response. It calls uploadRecordings only once all keys are
 * covered. Each incoming init response is saved as JSON and runs that check again. When uploading
 * is not allowed or there is nothing worth handling, uploadRecordings deletes the session and asks
 * the CacheHandler to open the next one.
 */
package app.cache.session

import app.util.StringBuilderFactory
import app.check.response.CheckResponse
import app.check.response.InitResponse
import app.core.SdkSettings
import android.os.Build
import app.render.Logger
import app.storage.files.FileUtil
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.io.File
import java.io.FileFilter

class CachedSessionInstance(private val sessionName: String) {

    companion object {
        private const val LOG_TAG = "CachedSessionInstance"
    }

    /**
     * Keyed by recording folder name; filled from disk by loadConfigFiles and at runtime by
     * setInitResponse.
     */
    private val initResponses = HashMap<String, InitResponse>()

    /**
     * Set only by setInitResponse, so it stays null for responses that were loaded from disk.
     */
    private var sessionId: String? = null
    private var checkResponse: CheckResponse? = null
    /**
     * A set, because checkRecordSettings runs again after every init response and adds the same
     * names each time.
     */
    private val videoNames = HashSet<String>()

    private val cacheHandler by lazy { SdkSettings.cacheHandler() }
    private val settingsSender by lazy { SdkSettings.recordSettingsSender() }
    private val uploader by lazy { SdkSettings.recordingUploader() }
    private val cleaner by lazy { SdkSettings.recordingCleaner() }
    private val storage by lazy { SdkSettings.sessionStorage() }

    init {
        loadConfigFiles()
    }

    fun getSessionId(): String? = sessionId

    fun checkSession() {
        if (checkResponse == null) {
            // Without a stored check response, a check request is sent; otherwise the code goes
            // straight to the recording settings.
            settingsSender.sendCheckRequest(true, sessionName)
        } else {
            checkRecordSettings()
        }
    }

    fun setCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
        FileUtil.writeJson(checkResponse.toJson(), FileUtil.sessionInitInfoFile(true, sessionName))
    }

    fun getCheckResponse(): CheckResponse? = checkResponse

    fun setInitResponse(initResponse: InitResponse, key: String) {
        initResponses[key] = initResponse
        // Each init response overwrites this, so it holds the sid of the latest one received.
        sessionId = initResponse.sid

        FileUtil.writeJson(initResponse.toJson(), FileUtil.sessionRecordingInfoFile(true, sessionName, key))

        // Upload can begin only when this pass finds no key without a response.
        checkRecordSettings()
    }

    fun getInitResponse(key: String): InitResponse? = initResponses[key]

    fun deleteDataFiles() {
        FileUtil.deleteFile(FileUtil.videoImagesFiles(true, false, sessionName))
    }

    fun deleteCachedDataAndNotify() {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "deleteCachedDataAndNotify()")

        // Deleting the session directory.
        FileUtil.deleteFile(FileUtil.sessionRootFiles(true, false, sessionName))

        storage.removeSessionKey(sessionName)

        // This call is what moves the handler's queue on to the next session once this one is
        // gone.
        cacheHandler.openNextSession()
    }

    fun uploadRecordings() {
        if (isUploadAllowed() &&
                FileUtil.isFolderWorthHandling(FileUtil.videoImagesFiles(true, false, sessionName))) {
            // A null listing returns without uploading or deleting anything.
            val files = listUploadFailedFiles(FileUtil.videoImagesFiles(true, true, sessionName)) ?: return

            // Starting upload for all recordings without a record file.
            var uploadStarted = false
            // Folder names serve as recording keys and are parsed with toInt, so a non-numeric
            // name throws NumberFormatException.
            for (key in files.map { it.name }) {
                if (!FileUtil.fileExists(FileUtil.sessionRecordFile(false, sessionName, key))) {
                    uploader.uploadRecording(sessionName, true, key.toInt())
                    uploadStarted = true
                }
            }

            // If an upload started, exiting.
            if (uploadStarted) return

            // Cleaning all recordings that have a record file.
            for (key in files.map { it.name }) {
                if (FileUtil.fileExists(FileUtil.sessionRecordFile(false, sessionName, key))) {
                    cleaner.cleanRecording(sessionName, true, key)
                }
            }
        } else {
            // Reached when recording is disabled, the API level is below 18, or the video folder
            // is not worth handling.
            deleteDataFiles()

            // End handling session.
            deleteCachedDataAndNotify()
        }
    }

    private fun checkRecordSettings() {
        if (FileUtil.isFolderWorthHandling(FileUtil.videoImagesFiles(true, false, sessionName))) {
            val files = listUploadFailedFiles(FileUtil.videoImagesFiles(false, true, sessionName))
            if (files != null) {
                for (file in files) {
                    Logger.log(LogAspect.PRIVATE, LOG_TAG,
                            StringBuilderFactory.create("Adding video to hash: name=[")
                                    .append(file.name)
                                    .append("] path=[")
                                    .append(file.path)
                                    .append(']')
                                    .toString())
                    videoNames.add(file.name)
                }
            }
        }

        // Stays true when every key has a response, including when videoNames is empty. For
        // example, with keys "0" and "1" and only "0" answered, "1" is requested and nothing
        // uploads; once "1" arrives, the next pass uploads.
        var settingsRefreshed = true

        for (key in videoNames) {
            Logger.log(LogAspect.PRIVATE, LOG_TAG, "checkRecordSetting(): checking key=[$key]")
            if (!initResponses.containsKey(key)) {
                Logger.log(LogAspect.PRIVATE, LOG_TAG, "checkRecordSetting(): there is no recording setting for key=[$key]")
                settingsSender.sendInitRequest(true, sessionName, key)
                settingsRefreshed = false
            }
        }

        if (settingsRefreshed) {
            uploadRecordings()
        }
    }

    /**
     * A missing check response counts as allowed; only the API level and the recording flag
     * block an upload.
     */
    private fun isUploadAllowed(): Boolean {
        return (checkResponse == null || checkResponse!!.isRecordingEnabled())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
    }

    /**
     * The filter parses each name with toInt and keeps only the recordings that isUploadFailed
     * reports for this session.
     */
    fun listUploadFailedFiles(dir: File): Array<File>? {
        return dir.listFiles(
                FileFilter { pathname ->
                    FileUtil.isUploadFailed(sessionName, pathname.name.toInt())
                })
    }

    private fun loadConfigFiles() {
        Logger.log(LogAspect.PRIVATE, LOG_TAG, "loadConfigFiles()")

        checkResponse = FileUtil.loadFromCache(FileUtil.sessionInitInfoFile(false, sessionName), CheckResponse::class.java)

        val videosRoot = FileUtil.sessionSettingFiles(true, true, sessionName)
        val files = videosRoot.listFiles(NonTxtFileFilter)

        // A null listing gives a size of 0, so the loop is skipped.
        for (index in 0 until (files?.size ?: 0)) {
            val file = files!![index]
            val key = file.name
            val response = FileUtil.loadFromCache(FileUtil.sessionRecordingInfoFile(false, sessionName, key), InitResponse::class.java)
            Logger.log(LogAspect.PRIVATE, LOG_TAG, StringBuilderFactory.create("Adding initResponses to hash: name=[")
                    .append(file.name)
                    .append("] path=[")
                    .append(file.path)
                    .append(']')
                    .toString())
            // A missing or unreadable cache leaves the key absent, so checkRecordSettings requests
            // it again.
            if (response != null) {
                initResponses[key] = response
            }
        }
    }

    object NonTxtFileFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            // Rejects any name ending in txt, with or without a dot before it.
            return !pathname.name.endsWith("txt")
        }
    }
}
