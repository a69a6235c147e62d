/*
 * Collects the events of one capture session into per-record lists, writes them to a JSON record
 * file on each save, and drives a check-then-init handshake whose responses are kept by record
 * index. startSession sends the first check request; storeCheckResponse and storeInitResponse
 * persist the replies, and requestNextInit asks for the lowest record index that still lacks an
 * init response. saveSession builds a SessionRecord from the current lists, writes it, and
 * increments recordCounter. Unless the session is closing, it then starts fresh lists and keeps
 * only the latest state events. The suspended flag makes every add and track method drop input
 * while the record is being built.
 */
package app.cache.session

import app.analytics.capture.event.ConnectionEvent
import app.analytics.capture.event.CrashEvent
import app.analytics.capture.event.EventTrackingModeEvent
import app.analytics.capture.event.FocusSelector
import app.analytics.capture.event.GestureEvent
import app.analytics.capture.event.KeyboardEvent
import app.analytics.capture.event.MultitouchEvent
import app.analytics.capture.event.OrientationEvent
import app.analytics.capture.event.RageClickEvent
import app.analytics.capture.event.ViewEvent
import app.analytics.network.interceptor.InterceptedRequest
import sdk.internal.recorder.core.analytics.config.TrackingConfig
import sdk.internal.recorder.core.api.request.RecordSettingsSender
import sdk.internal.recorder.core.api.request.RecordingCleaner
import app.check.response.CheckResponse
import app.check.response.InitResponse
import app.cache.SdkFacade
import app.core.SdkSettings
import app.render.simplified.RenderingData
import app.render.simplified.RenderingModeEvent
import sdk.internal.recorder.core.engine.session.record.SessionRecord
import sdk.internal.recorder.core.engine.video.RecordingUploader
import sdk.internal.recorder.core.engine.video.metrics.FrameMetricsCollector
import app.perf.frame.ViewSize
import sdk.internal.recorder.core.engine.video.limits.FrameLimits
import sdk.internal.recorder.core.engine.video.masking.SensitiveMasking
import sdk.internal.recorder.core.util.ConnectionStatus
import app.storage.files.FileUtil
import app.storage.files.IdGenerator
import app.storage.files.ViewBounds
import app.storage.files.ListUtils.addIfDifferent
import app.storage.files.ListUtils.keepLastAndUpdate
import app.render.Logger
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Surface
import android.view.View
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class SessionInstance {

    companion object {
        private const val TAG = "SessionInstance"
    }

    /**
     * A weak reference, so activity and rootView return null before onActivityStart and after the
     * activity is collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    val rootView: View?
        get() = activityRef?.get()?.window?.peekDecorView()?.rootView

    /**
     * Generated once per instance and used as the key for every session file and for
     * SessionStorage.
     */
    val sessionName: String = IdGenerator.generateSalt()
    /**
     * Zero means startSession has not run yet; after each non-closing save it holds the start of
     * the next record.
     */
    var startTime: Long = 0
        private set
    /**
     * Written only through setVideoStart while zero, and set back to zero after a non-closing
     * save, so each record keeps the first video start it receives.
     */
    private var videoStart: Long = 0
    private var checkResponse: CheckResponse? = null
    /**
     * Keys are record indices as decimal strings, such as "0" or "1", matching the keys used by
     * requestNextInit and isRecordInitialized.
     */
    val initResponses = HashMap<String, InitResponse>()
    var sessionId: String? = null
    var isClosing = false
    /**
     * Index of the record currently being collected, which is also the number of records saved so
     * far.
     */
    var recordCounter = 0
        private set
    /**
     * Maps a view name to its most recent START time, which calcViewDuration uses as the base for
     * later states.
     */
    private var activityStarts = HashMap<String, Long>()
    /**
     * While true, addToList and the track and update methods discard their input; saveSession sets
     * it only while it builds the SessionRecord.
     */
    private val suspended = AtomicBoolean(false)

    /**
     * These are vars because saveSession replaces them with new lists instead of clearing them, so
     * this class never mutates the lists it handed to a SessionRecord.
     */
    private var activeViews = mutableListOf<ViewEvent>()
    private var selectors = mutableListOf<FocusSelector>()
    private var rageClicks = mutableListOf<RageClickEvent>()
    private var keyboardEvents = mutableListOf<KeyboardEvent>()
    private var multitouches = mutableListOf<MultitouchEvent>()
    private var orientationEvents = mutableListOf<OrientationEvent>()
    private var interceptedRequests = mutableListOf<InterceptedRequest>()
    private var connectionEvents = mutableListOf<ConnectionEvent>()
    private var renderingModeEvents = mutableListOf<RenderingModeEvent>()
    private var eventTrackingModeEvents = mutableListOf<EventTrackingModeEvent>()
    private var crashEvents = mutableListOf<CrashEvent>()
    private var gestures = mutableListOf<GestureEvent>()
    private var renderingData = mutableListOf<RenderingData>()

    /**
     * Each SdkSettings lookup is deferred until first use, not done at construction.
     */
    private val settingsSenderLazy = lazy { SdkSettings.recordSettingsSender() }
    private val settingsSender: RecordSettingsSender by settingsSenderLazy
    private val trackingConfigLazy = lazy { SdkSettings.trackingConfig() }
    private val trackingConfig: TrackingConfig by trackingConfigLazy
    private val recordingCleanerLazy = lazy { SdkSettings.recordingCleaner() }
    private val recordingCleaner: RecordingCleaner by recordingCleanerLazy
    private val recordingUploaderLazy = lazy { SdkSettings.recordingUploader() }
    private val recordingUploader: RecordingUploader by recordingUploaderLazy
    private val sessionStorageLazy = lazy { SdkSettings.sessionStorage() }
    private val sessionStorage: SessionStorage by sessionStorageLazy

    val activity: Activity?
        get() = activityRef?.get()

    val videoStartTime: Long
        get() = videoStart

    /**
     * Converts the rotation of the last orientation event to degrees; an empty list, ROTATION_0 or
     * any other value gives 0, for example ROTATION_270 gives 270.
     */
    val orientationDegrees: Int
        get() {
            var videoRotation = 0
            if (orientationEvents.isNotEmpty()) {
                when (orientationEvents.last().rotation()) {
                    Surface.ROTATION_90 -> videoRotation = 90
                    Surface.ROTATION_180 -> videoRotation = 180
                    Surface.ROTATION_270 -> videoRotation = 270
                }
            }

            return videoRotation
        }

    /**
     * Checks the current record only, so with recordCounter 2 it needs both a check response and
     * initResponses["2"].
     */
    val isInitialized: Boolean
        get() = checkResponse != null && initResponses[recordCounter.toString()] != null

    /**
     * A missing check response counts as recording enabled. The API level, free space and masking
     * checks are evaluated again on every read.
     */
    val isRecordingSupported: Boolean
        get() = (checkResponse == null || checkResponse!!.isRecordingEnabled()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                FileUtil.tryFreeSpaceForWrite() &&
                SensitiveMasking.forLevel(1) != null

    fun isRecordInitialized(recordIndex: Int): Boolean =
            checkResponse != null && initResponses[recordIndex.toString()] != null

    fun isRecordInitialized(recordOrder: String): Boolean =
            checkResponse != null && initResponses[recordOrder] != null

    /**
     * This and isReadyWithoutVideo never hold at the same time, and both are false until the
     * record has its init response.
     */
    fun isReadyWithVideo(recordIndex: Int): Boolean =
            isRecordInitialized(recordIndex) && isRecordingSupported

    fun isReadyWithoutVideo(recordIndex: Int): Boolean =
            isRecordInitialized(recordIndex) && !isRecordingSupported

    /**
     * The setup runs once, because startTime becomes nonzero here and later saves only set it to
     * other current times.
     */
    fun startSession() {
        val now = System.currentTimeMillis()
        if (startTime == 0L) {
            Logger.log(LogAspect.PRIVATE, TAG, "First start setup")
            sessionStorage.saveSessionKey(sessionName)
            settingsSender.sendCheckRequest(false, sessionName)
            // Start times gathered before the first start are dropped, so durations begin from
            // this point.
            activityStarts = hashMapOf()
            startTime = now
        }
    }

    fun onActivityStart(activity: Activity) {
        // A view START event is logged only when the tracking config allows this mode.
        if (trackingConfig.isAllowed(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)) {
            onViewStateChanged(ViewBounds.getActivityName(activity), ViewType.ACTIVITY, ViewState.START)
        }

        this.activityRef = WeakReference(activity)
        // The connection, rendering mode, event tracking mode and orientation states are recorded
        // again on each activity start.
        trackConnection()
        trackRenderingMode()
        trackEventTrackingMode()
        updateOrientation(activity)
    }

    fun updateOrientation(activity: Activity) {
        // upside-down rotation is recorded as the default one
        val orientation = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> Surface.ROTATION_0
            Surface.ROTATION_90 -> Surface.ROTATION_90
            Surface.ROTATION_180 -> Surface.ROTATION_0

            Surface.ROTATION_270 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }

        // Orientation changes that arrive while a record is being built are dropped.
        if (!suspended.get()) {
            addIfDifferent(orientationEvents, OrientationEvent(orientation))
        }
    }

    /**
     * Only activities whose requested orientation is unspecified, sensor or full sensor
     * follow device rotation, so fixed orientations are not logged.
     */
    fun trackOrientation(activity: Activity, orientation: Int) {
        val requestedOrientation = activity.requestedOrientation
        if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                && !suspended.get()) {
            // Only the orientation passed in is stored, not the display rotation, so values are
            // not normalized as they are in updateOrientation.
            addIfDifferent(orientationEvents, OrientationEvent(orientation))
        }
    }

    /**
     * Later calls within the same record are ignored until saveSession resets videoStart to zero.
     */
    fun setVideoStart(videoStartTime: Long) {
        if (videoStart == 0L) {
            videoStart = videoStartTime
        }
    }

    fun addMultitouch(multitouch: MultitouchEvent) {
        addToList(multitouch, multitouches)
    }

    fun addGesture(gesture: GestureEvent) {
        addToList(gesture, gestures)
    }

    fun addSelectorFocusGain(focusGainSelector: FocusSelector) {
        addToList(focusGainSelector, selectors)
    }

    fun addSelectorFocusLoss(focusLostSelector: FocusSelector) {
        addToList(focusLostSelector, selectors)
    }

    fun addSelector(selector: FocusSelector) {
        addToList(selector, selectors)
    }

    fun addRageClick(rageClick: RageClickEvent) {
        addToList(rageClick, rageClicks)
    }

    fun addKeyboardEvent(keyboardEvent: KeyboardEvent) {
        addToList(keyboardEvent, keyboardEvents)
    }

    fun addInterceptedRequest(interceptedRequest: InterceptedRequest) {
        addToList(interceptedRequest, interceptedRequests)
    }

    fun addConnectionEvent(connectionEvent: ConnectionEvent) {
        addToList(connectionEvent, connectionEvents)
    }

    fun addRenderingModeEvent(renderingModeEvent: RenderingModeEvent) {
        addToList(renderingModeEvent, renderingModeEvents)
    }

    fun addEventTrackingModeEvent(eventTrackingModeEvent: EventTrackingModeEvent) {
        addToList(eventTrackingModeEvent, eventTrackingModeEvents)
    }

    fun addCrashEvent(crashEvent: CrashEvent) {
        addToList(crashEvent, crashEvents)
    }

    fun addRenderingData(renderingData: RenderingData) {
        addToList(renderingData, this.renderingData)
    }

    /**
     * The new response replaces any earlier one; this method does not request an init, which
     * sendCheck and saveSession do.
     */
    fun storeCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
        FileUtil.writeJson(checkResponse.toJson(), FileUtil.sessionInitInfoFile(true, sessionName))
    }

    fun storeInitResponse(initResponse: InitResponse, key: String) {
        initResponses[key] = initResponse
        // sessionId follows the response stored most recently, whatever its key.
        sessionId = initResponse.sid

        val rawJson = initResponse.toJson().toString()

        FileUtil.writeText(
                rawJson,
                FileUtil.sessionRecordingInfoFile(true, sessionName, key))

        // The key must be a decimal integer, since toInt throws otherwise. Cleaning happens only
        // for a record that was already saved and has a readable config duration file: with
        // recordCounter 2, key "0" can qualify but key "2" never does.
        val configSaved = key.toInt() < recordCounter
                && FileUtil.readText(
                FileUtil.configDurationFile(false, sessionName, key)) != null

        if (configSaved) {
            recordingCleaner.cleanRecording(sessionName, false, key)
        }

        // Chains the handshake, so each stored init response triggers the request for the next
        // missing index.
        requestNextInit()
    }

    fun getInitResponse(key: String): InitResponse? = initResponses[key]

    /**
     * START stores the time and gets duration -1. Other states take their duration from the last
     * START of that name: a START at 1000 followed by a STOP at 1600 gives 600. The start entry is
     * kept, so a second STOP is also measured from 1000.
     */
    fun onViewStateChanged(name: String, type: ViewType, state: ViewState) {
        val time = System.currentTimeMillis()
        val duration = calcViewDuration(time, name, state)
        if (state == ViewState.START) {
            activityStarts[name] = time
        }

        addToList(ViewEvent(name, type, state, duration, time), activeViews)
    }

    private fun calcViewDuration(time: Long, name: String, state: ViewState): Long {
        return if (state == ViewState.START) {
            -1
        } else {
            // A name with no recorded START gives -1 rather than the elapsed time since epoch.
            val start = activityStarts[name] ?: 0L

            if (start != 0L) {
                time - start
            } else {
                -1
            }
        }
    }

    private fun initRecorder() {
        if (!isRecordingSupported) {
            recordingUploader.uploadAll()
            recordingUploader.upload(sessionName)
        }
    }

    fun saveSession(isClosing: Boolean, orientationX: Float, orientationY: Float) {
        // Input is blocked only while the record is constructed; recording resumes before the file
        // is written.
        suspended.set(true)
        // A default ViewSize is used when the facade reports no size.
        val size = SdkFacade.viewSize() ?: ViewSize()
        val record = SessionRecord(
                multitouches,
                selectors,
                rageClicks,
                activeViews,
                orientationEvents,
                keyboardEvents,
                interceptedRequests,
                connectionEvents,
                renderingModeEvents,
                eventTrackingModeEvents,
                crashEvents,
                renderingData,
                gestures,
                trackingConfig.getSessionSettings(),
                this.recordCounter,
                isClosing,
                startTime,
                System.currentTimeMillis() - startTime,
                videoStart,
                orientationX,
                orientationY,
                size.width, size.height,
                FrameLimits.highValue, FrameLimits.lowValue)

        suspended.set(false)
        Logger.log(LogAspect.PRIVATE, "SessionFrameMetrics", FrameMetricsCollector.snapshot().toString())
        // The path uses the counter before it is incremented, so record N is written under index
        // N.
        val file = FileUtil.sessionRecordPath(true, sessionName, this.recordCounter)
        val rawJson = record.toJson().toString()
        FileUtil.writeText(rawJson, file)
        Logger.log(LogAspect.PRIVATE, TAG, "Saving session to path=[${file.path}]")
        Logger.log(LogAspect.PRIVATE, TAG, "Serialized data:\n$rawJson")
        // From here on, recordCounter names the next record, which requestNextInit below then
        // includes in its scan.
        this.recordCounter++

        if (isClosing) {
            // When closing, the lists are not replaced, so the saved data stays in memory.
            this.isClosing = true
        } else {
            // Without a check response there is no init handshake yet, so the check flow has to
            // come first.
            if (checkResponse != null) {
                requestNextInit()
            }

            // new start time
            this.startTime = System.currentTimeMillis()
            this.videoStart = 0L

            // clear lists
            this.activeViews = mutableListOf()
            selectors = mutableListOf()
            rageClicks = mutableListOf()
            keyboardEvents = mutableListOf()
            multitouches = mutableListOf()
            interceptedRequests = mutableListOf()
            crashEvents = mutableListOf()
            renderingData = mutableListOf()
            gestures = mutableListOf()

            // keep only the last state of orientation, connection, rendering mode and event tracking mode
            this.orientationEvents = keepLastAndUpdate(orientationEvents, startTime)
            this.connectionEvents = keepLastAndUpdate(connectionEvents, startTime)
            this.renderingModeEvents = keepLastAndUpdate(renderingModeEvents, startTime)
            this.eventTrackingModeEvents = keepLastAndUpdate(eventTrackingModeEvents, startTime)
        }
    }

    /**
     * Without a check response the check is sent again; otherwise the init chain continues.
     */
    fun sendCheck(rawJsonData: String?) {
        if (checkResponse == null) {
            settingsSender.sendCheckRequest(false, sessionName)
            return
        } else {
            requestNextInit()
        }
    }

    override fun toString(): String {
        return "SessionInstance{" +
                "activeViews=$activeViews" +
                ", selectors=$selectors" +
                ", rage_clicks=$rageClicks" +
                ", keyboard_events$keyboardEvents" +
                ", multitouches=$multitouches" +
                ", orientation_events=$orientationEvents" +
                ", intercepted_Requests=$interceptedRequests" +
                ", gestures=$gestures" +
                ", weakActivity=$activityRef" +
                ", sessionName='$sessionName\'" +
                ", start=$startTime" +
                ", videoStart=$videoStart" +
                ", checkResponse=$checkResponse" +
                ", initResponses=$initResponses" +
                ", isClosing=$isClosing" +
                ", recordCounter=$recordCounter" +
                '}'
    }

    fun getCheckResponseOrNull(): CheckResponse? = checkResponse

    /**
     * Scans indices from 0 through recordCounter and sends one init request, for the lowest index
     * without a response, then stops. For example, with recordCounter 2 and responses for "0" and
     * "2", it requests "1". If every index up to the counter has a response, nothing is sent.
     */
    private fun requestNextInit() {
        val currentRecordIndex = recordCounter
        if (currentRecordIndex < 0) {
            return
        }

        var recIndex = 0
        while (true) {
            val recIndexString = recIndex.toString()
            if (initResponses[recIndexString] == null) {
                settingsSender.sendInitRequest(false, sessionName, recIndexString)
                // we need to initialize this one
                return
            }

            // The comparison uses the index before the increment, so the index equal to
            // recordCounter is still checked before the loop ends.
            if (recIndex++ == currentRecordIndex) {
                // we've initialized recordings to be sent
                return
            }
        }
    }

    private fun trackConnection() {
        if (!suspended.get()) {
            addIfDifferent(connectionEvents, ConnectionEvent(ConnectionStatus.current()))
        }
    }

    private fun trackEventTrackingMode() {
        if (!suspended.get()) {
            addIfDifferent(eventTrackingModeEvents,
                    EventTrackingModeEvent(
                            EventTrackingMode.resolve(
                                    SdkFacade.eventTrackingMode()
                            )
                    ))
        }
    }

    private fun trackRenderingMode() {
        if (!suspended.get()) {
            addIfDifferent(renderingModeEvents, RenderingModeEvent(SdkFacade.renderingMode()))
        }
    }

    /**
     * Used for all plain event lists, so every add method silently drops events while a save is in
     * progress.
     */
    private fun <T> addToList(o: T, list: MutableList<T>) {
        if (!suspended.get()) {
            list.add(o)
        }
    }
}
