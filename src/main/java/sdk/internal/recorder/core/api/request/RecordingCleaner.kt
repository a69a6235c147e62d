package sdk.internal.recorder.core.api.request

import app.render.Logger
import app.storage.files.FileUtil
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * Deletes what a sent record leaves on disk: the record, its frame folder and its ids.
 */
class RecordingCleaner {
    fun cleanRecording(sessionName: String, fromCache: Boolean, key: String) {
        Logger.d(LogAspect.PRIVATE, "RecordingCleaner", "Cleaning record=[$key] session=[$sessionName] fromCache=[$fromCache]")
        // Live and cached records are deleted by the same paths. fromCache is only logged.
        FileUtil.deleteFile(FileUtil.sessionFiles(true, false, sessionName, key))
        FileUtil.deleteFile(FileUtil.videoImagesFiles(true, false, sessionName, key))
        FileUtil.deleteFile(FileUtil.sessionSettingFiles(true, false, sessionName, key))
    }
}
