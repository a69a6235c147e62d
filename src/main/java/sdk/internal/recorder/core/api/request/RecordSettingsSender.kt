package sdk.internal.recorder.core.api.request

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.cache.SdkFacade
import app.cache.settings.mapper.JsonMapper
import app.check.response.CheckRequest
import app.check.response.CheckResponse
import app.check.response.InitRequest
import app.check.response.InitResponse
import app.check.response.Response
import app.core.SdkSettings
import app.json.JsonDeserializer
import app.render.LogUtils
import app.render.Logger
import app.sdk.core.base.util.concurrent.executor.ThreadUtils
import app.storage.files.ContextExtractorUtil
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs JSON and reads the JSON answer, counting the bytes sent in JsonMapper's network monitor.
 */
internal fun postJson(url: String, body: String): JSONObject {
    // Opens a new connection for each call. Nothing is pooled here, and every exit goes through
    // the finally block.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val bytes = body.toByteArray()
        connection.outputStream.use { it.write(bytes) }
        // Counts only the request body's bytes, after the write has finished. Headers and the
        // answer are not counted.
        JsonMapper.networkMonitor().add(bytes.size.toLong())
        // With a code of 400 or more, HttpURLConnection throws on inputStream. The server's JSON
        // error is therefore read from errorStream instead.
        val answer = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(answer.bufferedReader().use { it.readText() })
    } finally {
        // Disconnects even when the write, the read or the JSON parse throws.
        connection.disconnect()
    }
}

/**
 * Asks the recording server, off the main thread, for a session's recording settings (check) and
 * for a record's ids (init). The server and the API key are the manifest's settings. Answers go
 * to the live session, or to the cached session of a former run when fromCache is set.
 */
class RecordSettingsSender {
    companion object {
        private const val TAG = "RecordSettingsSender"
        /**
         * SdkSettings is in app.core, so this key is "app.core.SERVER_URL". The manifest meta-data
         * must use that exact name.
         */
        val SERVER_URL_KEY = SdkSettings::class.java.`package`!!.name + ".SERVER_URL"
        val API_KEY_KEY = SdkSettings::class.java.`package`!!.name + ".API_KEY"

        /**
         * Reads the manifest on every call. Gives null when there is no meta-data bundle or no
         * such key.
         */
        private fun setting(key: String): String? = ContextExtractorUtil.applicationContext().let {
            it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
        }
    }

    /**
     * With one thread, requests are sent one at a time in the order they were given.
     */
    private val executor = ThreadUtils.createFixedPool(1, "record-settings")
    /**
     * Answers are handled on the main thread, so pendingInits and the handlers are touched only
     * there.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Cached records ("session/key") whose ids are asked for and not yet given. */
    private val pendingInits = mutableSetOf<String>()

    /**
     * A live session's settings go to the session, which then asks for its next init; a cached
     * session's go to the cache handler, which uploads or drops the session by them.
     */
    fun sendCheckRequest(fromCache: Boolean, sessionName: String) {
        Logger.d(LogAspect.PRIVATE, TAG, "Check: session=[$sessionName] fromCache=[$fromCache]")
        val request = CheckRequest(setting(API_KEY_KEY) ?: "", SdkFacade.getVisitorVid(), null, null, null)
        send("/check", request.toJson(), CheckResponse, fromCache) { response ->
            if (fromCache) {
                // Stored before finishRecording, so later inits and uploads of this session find
                // it in the cache handler.
                SdkSettings.cacheHandler().setCheckResponse(response)
                SdkSettings.cacheHandler().finishRecording(response.isRecordingEnabled())
            } else {
                // Keeping the vid lets the next run's check ask as the same visitor.
                SdkFacade.storeVisitorVid(response.vid)
                SdkSettings.renderingSettings().handleCheckResponse(response)
                SdkSettings.renderingSettings().sendCheck(response.toJson().toString())
            }
        }
    }

    /**
     * Asks for the ids of a record (key); nothing is asked before the session's check answered,
     * and a cached record is not asked for again while its answer is awaited.
     */
    fun sendInitRequest(fromCache: Boolean, sessionName: String, key: String) {
        val check = if (fromCache) SdkSettings.cacheHandler().getCheckResponse() else SdkSettings.renderingSettings().getCheckResponse()
        // Without a check answer there is no vid, so no init is sent.
        val vid = check?.vid ?: return
        // add is false when the same session/key is already awaited, so the duplicate is dropped.
        if (fromCache && !pendingInits.add("$sessionName/$key")) return
        Logger.d(LogAspect.PRIVATE, TAG, "Init: session=[$sessionName] record=[$key] fromCache=[$fromCache]")
        val request = InitRequest(setting(API_KEY_KEY) ?: "", vid, check.recording?.writerHost)
        send("/init", request.toJson(), InitResponse, fromCache) { response ->
            if (fromCache) {
                // Removed only when an answer comes.
                pendingInits.remove("$sessionName/$key")
                SdkSettings.cacheHandler().setInitResponse(response, key)
            } else {
                SdkFacade.saveInitResponse(response)
                SdkSettings.renderingSettings().handleInitResponse(response, key)
            }
        }
    }

    /** A request that fails leaves a cached session on disk and moves on to the next one. */
    private fun <T : Response> send(path: String, body: JSONObject, deserializer: JsonDeserializer<T>, fromCache: Boolean, onAnswer: (T) -> Unit) {
        val server = setting(SERVER_URL_KEY)
        executor.execute {
            val answer = try {
                // An answer whose ok is false is handled the same as no answer.
                deserializer.deserialize(postJson(server + path, body.toString()))?.takeIf { it.ok }
            } catch (e: Exception) {
                LogUtils.logException(LogAspect.PRIVATE, TAG, e)
                null
            }
            main.post {
                when {
                    answer != null -> onAnswer(answer)
                    // Lets the cache handler go on with the next cached session.
                    fromCache -> SdkSettings.cacheHandler().onUploadError()
                    else -> Logger.e(LogAspect.PRIVATE, TAG, "No answer from $server$path")
                }
            }
        }
    }
}
