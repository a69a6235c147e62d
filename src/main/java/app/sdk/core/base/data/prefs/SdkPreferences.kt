package app.sdk.core.base.data.prefs

import android.content.Context
import android.content.SharedPreferences
import app.storage.files.ContextExtractorUtil
import app.storage.files.FileUtil.FolderSize
import app.storage.files.SdkInfo
import org.json.JSONObject

/**
 * The recording library's preferences; SdkFacade keeps its state in the same file.
 */
object SdkPreferences {
    private const val NAME = "session_recording"
    private const val FOLDER_SIZE = "folder_size"
    private const val CHECKED_VERSION = "consistency_checked_version"

    /**
     * Looked up again on each call. SdkFacade uses the same file, so clear also wipes SdkFacade's
     * state.
     */
    fun prefs(): SharedPreferences =
        ContextExtractorUtil.applicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun saveFolderSize(folderSize: FolderSize) {
        prefs().edit().putString(FOLDER_SIZE, folderSize.toJson().toString()).apply()
    }

    fun loadFolderSize(): FolderSize? = prefs().getString(FOLDER_SIZE, null)?.let { FolderSize.deserialize(JSONObject(it)) }

    /** The check runs once for each version of the library. */
    fun isConsistencyCheckNeeded() = prefs().getString(CHECKED_VERSION, null) != SdkInfo.instance.version()

    /**
     * Until this is stored, isConsistencyCheckNeeded keeps returning true for this version.
     */
    fun markConsistencyChecked() {
        prefs().edit().putString(CHECKED_VERSION, SdkInfo.instance.version()).apply()
    }

    /** Every JSON object kept in the preferences still parses. */
    fun hasConsistentPreferences(): Boolean = prefs().all.values.filterIsInstance<String>()
        .filter { it.startsWith("{") }
        .all { runCatching { JSONObject(it) }.isSuccess }

    /**
     * Also removes the checked version, so the consistency check is needed again.
     */
    fun clear() {
        prefs().edit().clear().apply()
    }
}
