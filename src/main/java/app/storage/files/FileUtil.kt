/*
 * Manages the SDK's on-disk storage under the app's files directory: builds session file paths,
 * reads and writes text and JPEG files, deletes stale data and keeps disk use in check. Every path
 * helper funnels into createFile, which joins parts below sessionsPath and can create the parent
 * folders first. Before writing, tryFreeSpaceForWrite compares the sessions folder size, cached in
 * SdkPreferences by FolderSizeFile, with free disk space and deletes the oldest session when
 * limits are exceeded. checkConsistency wipes all sessions and preferences when they disagree with
 * each other or with the current recording config.
 */
package app.storage.files

import android.graphics.Bitmap
import android.os.StatFs
import app.sdk.core.base.data.prefs.SdkPreferences
import app.sdk.core.base.data.recording.config.SessionConfigProvider
import app.core.SdkSettings
import app.cache.settings.mapper.JsonMapper
import app.sdk.core.base.util.concurrent.executor.ThreadUtils
import app.json.JsonConvertible
import app.json.JsonDeserializer
import app.json.JsonEncoder
import app.render.LogUtils
import app.render.Logger
import app.geometry.FieldSpec
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min

object FileUtil {

    /**
     * A File for the sessions folder whose size is cached in SdkPreferences as a FolderSize. A
     * fresh cache is returned at once and refreshed on a two-thread pool. A missing or stale cache
     * is recomputed on the calling thread.
     */
    class FolderSizeFile(folderPath: String) : File(folderPath) {

        companion object {
            /**
             * A cached size older than this (30 000 ms) is treated as missing.
             */
            private val CACHE_EXPIRY_MS = TimeUnit.SECONDS.toMillis(30)
        }

        private object NonJpgFilter {
            /**
             * Case-insensitive, so "A.JPG" is also left out of the size.
             */
            fun isNotJpg(file: File): Boolean = !file.name.endsWith(".jpg", ignoreCase = true)
        }

        private val executor = ThreadUtils.createFixedPool(2, "fsize")
        /**
         * The most recent background refresh; it is cancelled before another starts, so at most
         * one refresh is tracked at a time.
         */
        private var pendingTask: Future<*>? = null
        private val refreshTask: Runnable = createRefreshTask()

        /**
         * Runs on the executor and only writes the cache; getFolderSize never waits for it.
         */
        private fun createRefreshTask(): Runnable = Runnable {
            val folderSize = FolderSize(calculateSize(this@FolderSizeFile))
            SdkPreferences.saveFolderSize(folderSize)
        }

        /**
         * Example: a cache written 20 s ago is returned immediately and a background refresh is
         * queued. One written 40 s ago, or none at all, makes this call walk the whole tree
         * synchronously.
         */
        fun getFolderSize(): Long {
            // A failed load counts as no cache, forcing a synchronous calculation.
            val cached = try {
                SdkPreferences.loadFolderSize()
            } catch (e: Exception) {
                null
            }
            return if (isCacheExpired(cached)) {
                // Cancelled first so a background refresh cannot overwrite the new value with an
                // older one.
                cancelPending()
                calculateAndCache()
            } else {
                cancelPending()
                pendingTask = executor.submit(refreshTask)
                cached?.size?.also {
                    Logger.v(LogAspect.PRIVATE, "FileUtil", "[Fast] SDK folder size loaded from cache: ${LogUtils.formatSize(it)}")
                } ?: calculateAndCache()
            }
        }

        /**
         * Uses wall-clock time, so a cache timestamp later than the current clock never counts as
         * expired.
         */
        private fun isCacheExpired(cached: FolderSize?): Boolean =
            cached == null || System.currentTimeMillis() - cached.timestamp > CACHE_EXPIRY_MS

        private fun calculateAndCache(): Long {
            val size = calculateSize(this)
            SdkPreferences.saveFolderSize(FolderSize(size))
            Logger.v(LogAspect.PRIVATE, "FileUtil", "[Slow] SDK folder size calculated: ${LogUtils.formatSize(size)}")
            return size
        }

        private fun cancelPending() {
            pendingTask?.cancel(true)
            pendingTask = null
        }

        /**
         * Walks the tree recursively and adds up length() of every entry, folders included, except
         * names ending in .jpg. A missing folder, a null argument or any exception during the walk
         * yields 0.
         */
        private fun calculateSize(file: File?): Long = try {
            if (file != null && file.exists()) {
                file.walk()
                    .filter(NonJpgFilter::isNotJpg)
                    .fold(0L) { acc, f -> acc + f.length() }
            } else 0L
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
            0L
        }
    }

    /**
     * The cached folder size in bytes, plus the wall-clock millisecond time it was measured, which
     * defaults to construction time.
     */
    data class FolderSize(var size: Long, var timestamp: Long = System.currentTimeMillis()) : JsonConvertible {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("size", size)
            json.put("timestamp", timestamp)
            return json
        }

        companion object : JsonDeserializer<FolderSize> {
            val fields: List<FieldSpec> = listOf(FieldSpec("size", false), FieldSpec("timestamp", false))

            @Throws(JSONException::class)
            override fun deserialize(json: JSONObject): FolderSize? {
                return FolderSize(json.getLong("size"), json.getLong("timestamp"))
            }
        }
    }


    /** Calculated only when [tryFreeSpaceForWrite] is executed */
    private var folderSizeFile: FolderSizeFile? = null

    /**
     * Read once when the object is first touched, so the application context must already be
     * available at that point.
     */
    private val filesDir = ContextExtractorUtil.applicationContext().filesDir.toString()
    private val separator = File.separator
    private const val sessionsFolder = "sessions"
    @JvmField
    val sessionsPath = filesDir + separator + sessionsFolder
    private const val sessionFolder = "session"
    private const val sessionJsonFile = "session.txt"
    private const val sessionSettingFolder = "session_setting"
    private const val sessionInitInfoFile = "session_init_info.txt"
    private const val sessionRecordingInfoFile = "session_recording_info.txt"

    private const val videoImagesFolder = "video_images"
    private const val configFile = "config.txt"
    private const val configDurationFile = "config_duration.txt"
    private const val configRawFile = "config_raw.txt"
    private const val sessionRecordFile = "session_record.mp4"
    private const val uploadFailedFlagFile = "upload_failed_flag.txt"

    @JvmStatic
    fun writeText(content: String, file: File) {
        Logger.d(LogAspect.PRIVATE, "FileUtil", "Writing file to path=[${file.path}]")
        Logger.v(LogAspect.PRIVATE, "FileUtil", "Content to write:\n$content")
        try {
            file.createNewFile()
            file.writeText(content)
        } catch (e: IOException) {
            Logger.e(LogAspect.PRIVATE, "FileUtil", "writeContentToFile: " + file.path + " FAILED")
        }
    }

    @JvmStatic
    fun writeJson(json: JSONObject, file: File) {
        writeText(json.toString(), file)
    }

    @JvmStatic
    fun readText(fileToRead: File): String? {
        Logger.d(LogAspect.PRIVATE, "FileUtil", "Reading file from path=[${fileToRead.path}")
        val content = try {
            fileToRead.takeIf(File::exists)?.readText()
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
            null
        }
        Logger.v(LogAspect.PRIVATE, "FileUtil", "Content read:\n${content ?: "null"}")
        return content
    }

    private fun countFiles(recordNumberFolderPath: File): Any {
        val files = recordNumberFolderPath.listFiles()
        return if (files != null) {
            files.size
        } else {
            0L
        }
    }

    /**
     * Resolves to sessionsPath/<sessionKey>/session/<suffixes...>, for example
     * sessionsPath/abc/session/3/session.txt.
     */
    fun sessionFiles(
        onlyFolder: Boolean,
        fileMustExists: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File {
        // The suffixes array travels as one vararg element and is flattened later by
        // createStringFiles.
        return createFile(
            onlyFolder,
            fileMustExists,
            sessionKey,
            sessionFolder,
            suffixes
        )
    }

    @JvmStatic
    fun sessionSettingFiles(
        onlyFolder: Boolean,
        folderMustExists: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File {
        return createFile(
            onlyFolder,
            folderMustExists,
            sessionKey,
            sessionSettingFolder,
            suffixes
        )
    }

    @JvmStatic
    fun sessionRootFiles(
        onlyFolder: Boolean,
        folderMustExists: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File {
        return createFile(
            onlyFolder,
            folderMustExists,
            sessionKey,
            suffixes
        )
    }

    @JvmStatic
    fun videoImagesFiles(
        onlyFolder: Boolean,
        folderMustExists: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File {

        return createFile(
            onlyFolder,
            folderMustExists,
            sessionKey,
            videoImagesFolder,
            suffixes
        )
    }


    /**
     * pathParts may mix Strings and arrays of Strings; any other value is silently dropped from
     * the path.
     */
    fun createFile(
        onlyFolder: Boolean,
        fileMustExist: Boolean,
        vararg pathParts: Any
    ): File {
        val filePath = buildPath(onlyFolder, pathParts.asList())

        if (fileMustExist) {
            // With fileMustExist set, the missing folders are created before returning; the file
            // itself is never created here.
            checkIfFileExists(onlyFolder, filePath)
        }
        return File(filePath)
    }

    /**
     * Despite the name, this creates directories. For a folder path the whole path is made; for a
     * file path only the part before the last separator is made. A failed mkdirs is ignored.
     */
    private fun checkIfFileExists(onlyFolder: Boolean, filePath: String) {
        try {
            val path = if (onlyFolder) filePath else filePath.substringBeforeLast(separator) + separator
            val folder = File(path)

            if (!folder.exists()) folder.mkdirs()
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
        }
    }

    /**
     * Example: parts ["abc", "video_images", ["2", "config.txt"]] with containSeparatorAsLast
     * false give sessionsPath/abc/video_images/2/config.txt.
     */
    fun buildPath(containSeparatorAsLast: Boolean, pathParts: List<Any>): String {
        return StringBuilder().apply {
            append(sessionsPath)
            val filesToLoop = createStringFiles(pathParts)
            for (file in filesToLoop) {
                append(separator).append(file)
            }
            if (containSeparatorAsLast) {
                append(separator)
            }
        }.toString()
    }

    /**
     * Flattens one level only: Strings inside a nested array are kept, and non-String members of
     * an array are skipped.
     */
    private fun createStringFiles(files: List<Any>): Array<String> {
        val listOfFiles: MutableList<String> = mutableListOf()
        for (file in files) {
            when (file) {
                is String -> listOfFiles.add(file)
                is Array<*> -> file.iterator().forEach { if (it is String) listOfFiles.add(it) }
            }
        }
        return listOfFiles.toTypedArray()
    }

    /**
     * A session counts as valid when its video_images folder is missing or empty, or when its
     * first listed record has no config_raw.txt. Otherwise that raw config must match the current
     * one according to JsonEncoder.compare.
     */
    private fun isSessionValid(sessionPath: File): Boolean {
        val videoImages = File(sessionPath, videoImagesFolder)
        val videos = videoImages.listFiles()

        if (videos == null || videos.isEmpty()) {
            return true
        }
        // Only the first entry returned by listFiles is checked, and that listing has no
        // guaranteed order.
        val rawSessionFile = File(videos[0], configRawFile)
        val rawSessionContent = readText(rawSessionFile)

        return rawSessionContent?.let { JsonEncoder.compare(it, SessionConfigProvider.current()) } ?: true
    }

    @JvmStatic
    fun tryFreeSpaceForWrite(): Boolean {
        // The first call builds the FolderSizeFile; later calls reuse its cache and executor.
        folderSizeFile = folderSizeFile ?: FolderSizeFile(sessionsPath)
        val folderSize = folderSizeFile!!.getFolderSize()
        val freeMemory = freeMemory()

        return (if (mustFreeSpace(folderSize, freeMemory)) {
            deleteOldestSession()
        } else {
            true
        }).also { Logger.d(LogAspect.PRIVATE, "FileUtil", "tryToFreeSpaceForWrite success=[$it]") }
    }

    // The SDK folder may take at most 20 % of the free space (200 MB at most) and 50 MB must stay free
    private fun mustFreeSpace(folderSize: Long, freeMemory: Long): Boolean = !(
            folderSize <= min(200_000_000, (freeMemory * 0.2).toInt()) &&
            freeMemory >= 50_000_000)

    /**
     * Picks the entry with the smallest lastModified time, keeping the earlier one on ties. A
     * missing sessions folder makes listFiles return null, the !! throws, and the catch returns
     * false.
     */
    private fun deleteOldestSession(): Boolean = try {
        val files = File(sessionsPath).listFiles()!!

        val oldestSessionToDelete: File? = if (files.isNotEmpty()) {
            val lastFileIndex = files.lastIndex
            var oldestFile = files[0]
            if (lastFileIndex != 0) {
                var timeLastOldestFile = oldestFile.lastModified()
                for (i in 1..lastFileIndex) {
                    val nextFile = files[i]
                    val nextFileLastModifyTime = nextFile.lastModified()
                    if (timeLastOldestFile > nextFileLastModifyTime) {
                        oldestFile = nextFile
                        timeLastOldestFile = nextFileLastModifyTime
                    }
                }
            }
            oldestFile
        } else {
            null
        }
        // Refuses to delete the folder named by the current session key, returning false so the
        // caller knows no space was freed.
        if (oldestSessionToDelete != null && SdkSettings.renderingSettings().getSessionKey() != oldestSessionToDelete.name) {
            deleteFile(oldestSessionToDelete)
            true
        } else {
            false
        }
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun isFolderWorthHandling(folder: File): Boolean = try {
        // Worth handling means the folder exists and lists at least one entry; a plain file lists
        // null and so returns false.
        val isWorthHandling = folder.exists() && !folder.listFiles().isNullOrEmpty()
        Logger.d(
            LogAspect.PRIVATE,
            "FileUtil",
            "Check if folder is worth handling: folder=[${folder.path}] worthHandling=[$isWorthHandling]"
        )
        isWorthHandling
    } catch (e: Exception) {
        LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
        false
    }

    @JvmStatic
    fun fileExists(file: File): Boolean = try {
        val exists = file.exists()
        Logger.d(
            LogAspect.PRIVATE,
            "FileUtil",
            "Check if file exists: file=[${file.name} (${file.path})] exists=[$exists]"
        )
        exists
    } catch (e: Exception) {
        LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
        false
    }

    /**
     * Only the first session listed is checked, on the assumption that all stored sessions share
     * one config.
     */
    private fun isFirstSessionValid(): Boolean {
        val allSessions = File(sessionsPath).listFiles()

        return if (allSessions == null || allSessions.isEmpty()) {
            true
        } else {
            val firstSession = allSessions[0]
            isSessionValid(firstSession)
        }
    }

    /**
     * Removes every entry inside the sessions folder but keeps the folder itself.
     */
    private fun deleteSessionFiles() {
        with(File(sessionsPath)) {
            listFiles().deleteFiles()
        }
    }

    @JvmStatic
    fun deleteJpgFiles(folder: File) {
        // Matches names ending in lowercase "jpg" with or without a dot, so "x.JPG" is kept. A
        // missing folder gives a null listing, which deleteFiles ignores.
        folder.listFiles(FileFilter { pathname -> pathname.name.endsWith("jpg") }).deleteFiles()
    }

    @JvmStatic
    fun deleteFile(file: File) {
        try {
            if (file.exists()) {
                // Deletes folders together with their contents; a partial failure is not reported,
                // because the Boolean result is ignored.
                file.deleteRecursively()
            }
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
        }
    }

    /**
     * A null array, as listFiles returns for a missing folder, is a no-op. deleteFile already
     * catches its own exceptions, so one failure does not stop the rest.
     */
    fun Array<File>?.deleteFiles() {
        try {
            this?.forEach { path -> deleteFile(path) }
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
        }
    }

    @Throws(IOException::class)
    fun saveBitmapJpeg(bitmap: Bitmap, quality: Int, file: File) {
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
            it.flush()
        }
    }

    fun freeMemory(): Long {
        // Measured on the file system holding filesDir; the result is compared against byte
        // thresholds in mustFreeSpace.
        val stat = StatFs(filesDir)
        val freeMemory = StatFsCompat.availableBlocks(stat) * StatFsCompat.blockSize(stat)
        Logger.i(LogAspect.PRIVATE, "Memory", "Free memory [${LogUtils.formatSize(freeMemory)}]")
        return freeMemory
    }

    fun totalMemory(): Long {
        val stat = StatFs(filesDir)
        val totalMemory = StatFsCompat.blockCount(stat) * StatFsCompat.blockSize(stat)
        Logger.i(LogAspect.PRIVATE, "Memory", "Total memory [${LogUtils.formatSize(totalMemory)}]")
        return totalMemory
    }

    /**
     * Resolves to sessionsPath/<sessionKey>/session/<recordNumber>/session.txt.
     */
    fun sessionRecordPath(
        folderMustExists: Boolean,
        sessionKey: String,
        recordNumber: String
    ): File {
        return sessionFiles(false, folderMustExists, sessionKey, recordNumber, sessionJsonFile)
    }

    @JvmStatic
    fun configDurationFile(folderMustExists: Boolean, sessionKey: String, sessionNumber: Int): File {
        // Int overloads just convert the number to its decimal string, so both overloads resolve
        // to the same file.
        return configDurationFile(folderMustExists, sessionKey, sessionNumber.toString())
    }

    @JvmStatic
    fun configDurationFile(
        folderMustExists: Boolean,
        sessionKey: String,
        recordNumber: String
    ): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, recordNumber, configDurationFile)
    }

    @JvmStatic
    fun configRawFile(folderMustExists: Boolean, sessionKey: String, sessionNumber: Int): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, sessionNumber.toString(), configRawFile)
    }

    @JvmStatic
    fun sessionRecordPath(folderMustExists: Boolean, sessionKey: String, sessionNumber: Int): File {
        return sessionRecordPath(folderMustExists, sessionKey, sessionNumber.toString())
    }

    fun sessionConfigFile(folderMustExists: Boolean, sessionKey: String, sessionNumber: Int): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, sessionNumber.toString(), configFile)
    }

    @JvmStatic
    fun sessionRecordFile(
        folderMustExists: Boolean,
        sessionKey: String,
        sessionNumber: Int
    ): File {
        return sessionRecordFile(folderMustExists, sessionKey, sessionNumber.toString())
    }

    fun sessionJpegFile(
        folderMustExists: Boolean,
        sessionKey: String,
        sessionNumber: Int,
        fileNumber: Int
    ): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, sessionNumber.toString(), "$fileNumber.jpg")
    }

    @JvmStatic
    fun sessionRecordFile(
        folderMustExists: Boolean,
        sessionKey: String,
        recordNumber: String
    ): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, recordNumber, sessionRecordFile)
    }

    @JvmStatic
    fun sessionInitInfoFile(folderMustExists: Boolean, sessionKey: String): File {
        return sessionSettingFiles(false, folderMustExists, sessionKey, sessionInitInfoFile)
    }

    @JvmStatic
    fun sessionRecordingInfoFile(folderMustExists: Boolean, sessionKey: String, key: String): File {
        // key becomes an extra folder, giving session_setting/<key>/session_recording_info.txt.
        return sessionSettingFiles(false, folderMustExists, sessionKey, key, sessionRecordingInfoFile)
    }

    /**
     * Runs the full check only while SdkPreferences reports it is needed, and marks it done even
     * after wiping. Until the flag is reset, later calls return immediately.
     */
    fun checkConsistency() {
        if (SdkPreferences.isConsistencyCheckNeeded().not()) {
            Logger.d(LogAspect.CONSISTENCY, "Consistency", "SDK files and preferences consistency already checked.")
            return
        }

        // Short-circuits: session files are inspected only when the preferences are consistent.
        if (SdkPreferences.hasConsistentPreferences() && isFirstSessionValid()) {
            Logger.d(LogAspect.CONSISTENCY, "Consistency", "SDK files and preferences are consistent.")
        } else {
            Logger.i(LogAspect.CONSISTENCY, "Consistency", "SDK files and preferences are inconsistent -> removing all")
            // Preferences and session files are cleared together so neither refers to data the
            // other no longer has.
            SdkPreferences.clear()
            deleteSessionFiles()
        }

        SdkPreferences.markConsistencyChecked()
    }

    fun markUploadFailed(sessionKey: String, sessionNumber: Int) {
        // The folder is not created here, so if video_images/<sessionNumber> does not exist the
        // write fails and is only logged.
        writeText(
            "true",
            uploadFailedFlagFile(
                false,
                sessionKey,
                sessionNumber
            )
        )
    }

    fun readUploadFailedFlag(sessionKey: String, sessionNumber: Int): String? {
        return readText(
                uploadFailedFlagFile(
                    false,
                    sessionKey,
                    sessionNumber
                )
            )
    }

    fun isUploadFailed(sessionKey: String, sessionNumber: Int): Boolean {
        // Case-insensitive, so "TRUE" also counts; a missing or unreadable flag file means false.
        return readUploadFailedFlag(sessionKey, sessionNumber)?.lowercase() == "true"
    }

    fun uploadFailedFlagFile(
        folderMustExists: Boolean,
        sessionKey: String,
        sessionNumber: Int
    ): File {
        return videoImagesFiles(false, folderMustExists, sessionKey, sessionNumber.toString(), uploadFailedFlagFile)
    }

    @JvmStatic
    fun <T> loadFromCache(cacheFile: File, desiredClass: Class<T>): T? = readText(cacheFile)?.let { cachedContent ->
        val cacheName = desiredClass.simpleName
        Logger.d(LogAspect.PRIVATE, "Cache", "Load object from cache: desiredClass=[$cacheName] filePath=[${cacheFile.path}]")
        Logger.v(LogAspect.PRIVATE, "Cache", "Cached object content:\n$cachedContent")

        try {
            JsonMapper.instance().fromJson(cachedContent, desiredClass)
        } catch (e: Exception) {
            LogUtils.logException(LogAspect.PRIVATE, "FileUtil", e)
            null
        }
    }
}
