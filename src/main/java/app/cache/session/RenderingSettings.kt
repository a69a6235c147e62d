/*
 * Holds the live recording session, sends captured events into it and keeps weak-referenced lists
 * of tracked and ignored views plus a set of ignored classes. Each track call passes its event to
 * the session only when the tracking config allows that event's mode. Calls that reach the session
 * do nothing, or return null or a default, while no session exists, so createSessionIfMissing must
 * run first; getSessionIndex instead requires one. closeSession moves the session into
 * sessionsToHandle under its name and resets the uploader, network monitor, hooks and storage.
 * Init and check responses pass their session and visitor URLs to storage and to the integration
 * listener.
 */
package app.cache.session

import app.analytics.capture.event.ConnectionEvent
import app.analytics.capture.event.CrashEvent
import app.analytics.capture.event.EventTrackingModeEvent
import app.analytics.capture.event.FocusSelector
import app.analytics.capture.event.GestureEvent
import app.analytics.capture.event.KeyboardEvent
import app.analytics.capture.event.MultitouchEvent
import app.analytics.capture.event.RageClickEvent
import app.analytics.network.interceptor.InterceptedRequest
import app.cache.SdkFacade
import app.render.simplified.RenderingData
import app.render.simplified.RenderingModeEvent
import app.core.SdkSettings
import app.cache.settings.mapper.JsonMapper
import app.check.response.CheckResponse
import app.check.response.InitResponse
import app.storage.files.ViewBounds
import app.render.Logger
import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.integration.IntegrationListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference

class RenderingSettings {

    // session
    private var session: SessionInstance? = null

    // session handle
    private val sessionsToHandle = hashMapOf<String, SessionInstance>()

    /**
     * Slot 0 holds a session id and slot 1 a visitor id; an incoming id is saved to storage only
     * when it differs from its slot.
     */
    private val lastSentIds = arrayOfNulls<String>(2)
    /**
     * Same slots as lastSentIds, but for ids already delivered to integrationListener;
     * setIntegrationListener clears both so a new listener is sent the ids again.
     */
    private val notifiedIds = arrayOfNulls<String>(2)
    /**
     * While null, ready notifications are skipped and notifiedIds stays unchanged.
     */
    private var integrationListener: IntegrationListener? = null

    // views
    private val trackedViews = mutableListOf<WeakReference<View>>()

    // views ignore
    private val ignoredViews = mutableListOf<WeakReference<View>>()
    /**
     * A set, so adding a class that is already present changes nothing.
     */
    private val ignoredClasses = mutableSetOf<Class<*>>()

    //region supplementary

    init {
        // The set starts with these defaults, and removeIgnoredClass can take them out again.
        ignoredClasses += EditText::class.java
        // WebViews are ignored unless the framework is Cordova
        if ("unity" != "cordova") {
            ignoredClasses += WebView::class.java
        }
    }

    /**
     * Each dependency is fetched on its first use and then reused for the life of this object.
     */
    private val trackingConfigLazy = lazy { SdkSettings.trackingConfig() }
    private val recordingUploaderLazy = lazy { SdkSettings.recordingUploader() }
    private val hooksLazy = lazy { SdkSettings.recordingHooks() }
    private val networkMonitorLazy = lazy { JsonMapper.networkMonitor() }
    private val storageLazy = lazy { SdkSettings.storage() }

    private fun getTrackingConfig() = trackingConfigLazy.value
    private fun getRecordingUploader() = recordingUploaderLazy.value
    private fun getRecordingHooks() = hooksLazy.value
    private fun getNetworkMonitor() = networkMonitorLazy.value
    private fun getStorage() = storageLazy.value

    private fun saveSessionId(sessionId: String) = getStorage().storeSessionId(sessionId, null)

    private fun saveVisitorId(visitorId: String) = getStorage().storeVisitorId(visitorId, null)
    //endregion

    //region Simple removal
    private fun removeViewFromList(view: View?, list: MutableList<WeakReference<View>>) {
        // The size is read once and the loop breaks after the first removal, because removing
        // shifts later indexes and the fixed bound would then run past the end. For the list [A,
        // B, A], removing A drops only index 0. Cleared references are skipped but stay in the
        // list.
        val size = list.size
        for (i in 0 until size) {
            val listView = list[i].get()
            if (listView != null) {
                if (listView == view) {
                    list.removeAt(i)
                    break
                }
            }
        }
    }

    fun untrackIgnoredView(view: View) {
        removeViewFromList(view, ignoredViews)
    }

    fun removeIgnoredClass(clazz: Class<*>?) = ignoredClasses.remove(clazz)
    //endregion

    //region Creation

    //region Saving
    private fun notifySessionReady(sessionId: String?) {
        // A missing play URL neither saves an id nor notifies the listener.
        if (sessionId == null) {
            return
        }
        if (sessionId != lastSentIds[0]) {
            saveSessionId(sessionId)
        }
        // notifiedIds is updated only when a listener is present, so a listener set later gets the
        // id through setIntegrationListener.
        if (sessionId != notifiedIds[0]) {
            integrationListener?.let {
                it.onSessionReady(sessionId)
                notifiedIds[0] = sessionId
            }
        }
    }

    private fun notifyVisitorReady(visitorId: String?) {
        // Both a null value and the literal text "null" are dropped.
        if (visitorId == null || visitorId == "null") {
            return
        }
        if (visitorId != lastSentIds[1]) {
            saveVisitorId(visitorId)
        }
        if (visitorId != notifiedIds[1]) {
            integrationListener?.let {
                it.onVisitorReady(visitorId)
                notifiedIds[1] = visitorId
            }
        }
    }
    //endregion

    fun hasSession() = session != null

    /**
     * True while the current session is closing or while closed sessions still wait in
     * sessionsToHandle.
     */
    fun hasPendingData(): Boolean {
        return (session?.isClosing ?: false) || sessionsToHandle.isNotEmpty()
    }

    /**
     * Looks up the key "" first and then falls back to the current session.
     */
    fun hasDefaultSession() = getSessionByKey() != null

    fun createSessionIfMissing() {
        if (session == null) {
            // startSession runs only when the session is created here; an existing session is kept
            // untouched.
            session = SessionInstance().also { it.startSession() }
        }
    }
    //endregion

    //region Tracking
    var cachedOrientationDegrees = 0

    fun addFocusLostSelector(focusLostSelector: FocusSelector) {
        // Clicks, focus changes, multitouch, gestures and keyboard events all share this
        // IGNORE_USER_INTERACTION gate.
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addSelectorFocusLoss(focusLostSelector)
        }
    }

    fun addIgnoredView(view: View) = ignoredViews.add(WeakReference(view))

    fun addTrackedView(view: View) = trackedViews.add(WeakReference(view))

    fun addIgnoredClass(clazz: Class<*>) = ignoredClasses.add(clazz)

    //region track*
    fun trackClickSelector(selector: FocusSelector) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addSelector(selector)
        }
    }

    fun trackActivityState(activity: Activity, viewState: ViewState, force: Boolean) {
        trackViewNavigation(ViewBounds.getActivityName(activity), ViewType.ACTIVITY, viewState, force)
    }

    fun trackFragmentState(fragment: Fragment, viewState: ViewState, force: Boolean) {
        trackViewNavigation(ViewBounds.getFragmentName(fragment), ViewType.FRAGMENT, viewState, force)
    }

    fun trackViewNavigation(name: String, viewType: ViewType, viewState: ViewState, force: Boolean) {
        // With force set, the navigation gate is skipped and the state change always reaches the
        // session.
        if (force || getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)) {
            session?.onViewStateChanged(name, viewType, viewState)
        }
    }

    fun untrackView(view: View) = removeViewFromList(view, trackedViews)

    fun trackFocusGain(focusGainSelector: FocusSelector) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addSelectorFocusGain(focusGainSelector)
        }
    }

    fun trackRageClick(rageClick: RageClickEvent) {
        // Rage clicks have their own gate, separate from the other user interaction events.
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
            session?.addRageClick(rageClick)
        }
    }

    fun trackMultitouch(multitouch: MultitouchEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addMultitouch(multitouch)
        }
    }

    fun trackGesture(gesture: GestureEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addGesture(gesture)
        }
    }

    fun trackKeyboardEvent(keyboardEvent: KeyboardEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            session?.addKeyboardEvent(keyboardEvent)
        }
    }

    fun trackConnectionEvent(connectionEvent: ConnectionEvent) {
        // Connection, rendering mode, tracking mode, intercepted request and crash events all need
        // FULL_TRACKING to be allowed.
        if (getTrackingConfig().isAllowed(EventTrackingMode.FULL_TRACKING)) {
            session?.addConnectionEvent(connectionEvent)
        }
    }

    fun trackRenderingModeEvent(renderingModeEvent: RenderingModeEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.FULL_TRACKING)) {
            session?.addRenderingModeEvent(renderingModeEvent)
        }
    }

    fun trackEventTrackingModeEvent(eventTrackingModeEvent: EventTrackingModeEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.FULL_TRACKING)) {
            session?.addEventTrackingModeEvent(eventTrackingModeEvent)
        }
    }

    fun trackInterceptedRequest(interceptedRequest: InterceptedRequest) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.FULL_TRACKING)) {
            session?.addInterceptedRequest(interceptedRequest)
        }
    }

    fun trackCrashEvent(crashEvent: CrashEvent) {
        if (getTrackingConfig().isAllowed(EventTrackingMode.FULL_TRACKING)) {
            session?.addCrashEvent(crashEvent)
        }
    }

    fun trackRenderingData(renderingData: RenderingData) {
        // Rendering data has no tracking gate and reaches any existing session.
        session?.addRenderingData(renderingData)
    }
    //endregion
    //endregion

    //region Flushing
    fun closeSession(reason: String) {
        Logger.log(LogAspect.PRIVATE, "SessionHandler", "Closing session")
        // The key has to be read before cleanSession sets session to null, because after that
        // getSessionKey returns "".
        val sessionKey = getSessionKey()
        getTrackingConfig().onSessionClose(reason)


        // The stored init response keeps its other fields and loses only its play URL before it is
        // saved back.
        SdkFacade.loadInitResponse()?.apply {
            playUrl = null
            SdkFacade.saveInitResponse(this)
        }
        cleanSession()
        // The upload is flagged as a crash only when reason is exactly "crash".
        getRecordingUploader().uploadSession(reason == "crash", sessionKey, true)
        getNetworkMonitor().reset()
        getRecordingHooks().clear()
        getStorage().onSessionClosed()
    }

    fun cleanSession() {
        session?.let {
            // The session is kept under its name until it is handled; a queued session with the
            // same name is replaced.
            sessionsToHandle[it.sessionName] = it
        }
        session = null
        Logger.log(LogAspect.PRIVATE, "SessionHandler", "Session cleaned")
        sessionsToHandle.forEach {
            Logger.log(LogAspect.PRIVATE,
                       "SessionHandler",
                       "Session cleaned: hashmapObjects=[${it.value}]")
        }
    }
    //endregion

    //region Simple value setting
    fun setVideoStart(time: Long) = session?.setVideoStart(time)

    fun sendCheck(rawJsonData: String) = session?.sendCheck(rawJsonData)

    /**
     * A null listener only clears the notified ids; a non-null one is sent the current session and
     * visitor URLs at once, if they are known.
     */
    fun setIntegrationListener(integrationListener: IntegrationListener?) {
        notifiedIds[0] = null
        notifiedIds[1] = null
        this.integrationListener = integrationListener
        integrationListener?.let {
            val sessionUrl = SdkFacade.getSessionUrl()
            val visitorUrl = SdkFacade.getVisitorUrl()
            sessionUrl?.let {
                integrationListener.onSessionReady(it)
                notifiedIds[0] = it
            }
            visitorUrl?.let {
                integrationListener.onVisitorReady(it)
                notifiedIds[1] = it
            }
        }
    }
    //endregion

    //region Managers
    fun onActivityResumed(activity: Activity) = session?.onActivityStart(activity)

    fun onActivityPaused(activity: Activity) = session?.updateOrientation(activity)

    fun onActivityConfigChanged(activity: Activity, orientation: Int) =
        session?.trackOrientation(activity, orientation)

    fun saveSession(isClosing: Boolean, orientationX: Float, orientationY: Float) =
        session?.saveSession(isClosing, orientationX, orientationY)
    //endregion

    //region Session
    fun handleInitResponse(initResponse: InitResponse, key: String) {
        // Nothing happens without a session; the listener is notified before the response is
        // stored in the session.
        session?.let {
            notifySessionReady(initResponse.playUrl)
            it.storeInitResponse(initResponse, key)
        }
    }

    fun handleCheckResponse(checkResponse: CheckResponse) {
        session?.let {
            notifyVisitorReady(checkResponse.visitorUrl)
            it.storeCheckResponse(checkResponse)
        }
    }
    //endregion

    //region  get*
    fun getCheckResponse() = session?.getCheckResponseOrNull()

    /**
     * Returns a copy, so callers can iterate while views are added or removed.
     */
    fun getIgnoredViews() = ignoredViews.toList()

    fun getTrackedViews() = trackedViews.toList()

    fun isSessionRecording(): Boolean {
        // Reports false when there is no session.
        return session?.let {
            return it.isRecordingSupported
        } ?: false
    }

    fun getCurrentActivity() = session?.activity

    fun getCurrentView() = session?.rootView

    /**
     * The last value read from a session is cached, so it is still returned after the session
     * ends; it starts at 0.
     */
    fun getOrientationDegrees(): Int {
        session?.let {
            cachedOrientationDegrees = it.orientationDegrees
        }
        return cachedOrientationDegrees
    }

    /**
     * Returns 0 when there is no session.
     */
    fun getStartTime() = session?.startTime ?: 0L

    fun getSessionId() = session?.sessionId

    /**
     * Needs a session; with none, the !! throws a NullPointerException.
     */
    fun getSessionIndex() = session!!.recordCounter

    fun getIgnoredClasses() = ignoredClasses.toList()

    /**
     * getSessionByKey("abc") returns the queued session named abc if there is one, and otherwise
     * the current session, which may be null, even though its name differs.
     */
    fun getSessionByKey(sessionKey: String = "") = sessionsToHandle[sessionKey] ?: session

    /**
     * Returns "" without a session, which matches the default key of getSessionByKey.
     */
    fun getSessionKey() = session?.sessionName ?: ""

    /**
     * Returns -1 when there is no session.
     */
    fun getVideoStartTime() = session?.videoStartTime ?: -1L

    fun getInitResponse(key: String) = session?.getInitResponse(key)
    //endregion

    companion object
}
