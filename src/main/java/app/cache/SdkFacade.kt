package app.cache

import android.content.SharedPreferences
import app.check.response.InitResponse
import app.core.SdkSettings
import app.perf.frame.ViewSize
import app.sdk.core.base.data.prefs.SdkPreferences
import org.json.JSONObject
import sdk.internal.recorder.core.util.store.KeyValueStore

/**
 * The recording library's persisted state, kept in SdkPreferences.
 */
object SdkFacade {
    private const val INIT_RESPONSE = "init_response"
    private const val SESSION_URL = "session_url"
    private const val VISITOR_URL = "visitor_url"
    private const val VISITOR_ID = "visitor_id"
    private const val EVENT_TRACKING_MODE = "event_tracking_mode"
    private const val RENDERING_MODE = "rendering_mode"
    private const val SESSION_STORE = "session_store"
    private const val SESSION_KEY = "session_key"
    private const val DEFAULT_RENDERING_MODE = "native"

    private fun prefs() = SdkPreferences.prefs()

    /**
     * Without an editor, the change is applied at once. With one, it waits until the caller
     * applies or commits that editor. A null value removes the key.
     */
    private fun put(key: String, value: String?, editor: SharedPreferences.Editor? = null) {
        (editor ?: prefs().edit()).putString(key, value).also { if (editor == null) it.apply() }
    }

    /**
     * Null when nothing is saved. Stored text that is not a JSON object throws here.
     */
    fun loadInitResponse(): InitResponse? = prefs().getString(INIT_RESPONSE, null)?.let { InitResponse.deserialize(JSONObject(it)) }

    fun saveInitResponse(initResponse: InitResponse) = put(INIT_RESPONSE, initResponse.toJson().toString())

    /** Stores the session's URL; with an editor it joins that edit, without one it is applied at once. */
    fun storeSessionId(sessionUrl: String, editor: SharedPreferences.Editor?) = put(SESSION_URL, sessionUrl, editor)

    fun storeVisitorId(visitorUrl: String, editor: SharedPreferences.Editor?) = put(VISITOR_URL, visitorUrl, editor)

    /** A closed session's URL is no longer current; the visitor stays. */
    fun onSessionClosed() = put(SESSION_URL, null)

    fun getSessionUrl(): String? = prefs().getString(SESSION_URL, null)

    fun getVisitorUrl(): String? = prefs().getString(VISITOR_URL, null)

    /** The visitor id that the server gave in its check answer, sent again in each check. */
    fun storeVisitorVid(vid: String?) = put(VISITOR_ID, vid)

    fun getVisitorVid(): String? = prefs().getString(VISITOR_ID, null)

    /** The size of the current session's root view, when it has one. */
    fun viewSize(): ViewSize? = SdkSettings.renderingSettings().getCurrentView()?.let { ViewSize(it.width, it.height) }

    fun eventTrackingMode(): String? = prefs().getString(EVENT_TRACKING_MODE, null)

    /**
     * Null clears the stored mode, and TrackingConfig then resolves it as full tracking.
     */
    fun setEventTrackingMode(mode: String?) = put(EVENT_TRACKING_MODE, mode)

    /**
     * Falls back to "native" when unset, so this never returns null.
     */
    fun renderingMode(): String = prefs().getString(RENDERING_MODE, null) ?: DEFAULT_RENDERING_MODE

    fun setRenderingMode(mode: String?) = put(RENDERING_MODE, mode)

    /**
     * Null until a store is set. The store is kept as the text of its toString and rebuilt from
     * that text.
     */
    fun sessionStore(): KeyValueStore? = prefs().getString(SESSION_STORE, null)?.let { KeyValueStore(it) }

    fun setSessionStore(store: KeyValueStore) = put(SESSION_STORE, store.toString())

    fun sessionKey(): String? = prefs().getString(SESSION_KEY, null)

    fun setSessionKey(sessionKey: String) = put(SESSION_KEY, sessionKey)
}
