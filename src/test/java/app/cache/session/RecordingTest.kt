/*
 * Runs the recorder end to end under Robolectric against a local recording server. Launching the
 * activity checks and initializes a session, pausing saves a record, destroying closes the session
 * and uploads its records, and a later launch sends what an earlier run left behind. Before each
 * test the manifest's server setting is pointed at a fresh server and the sessions folder is
 * emptied. The tests then drive the activity controller and poll with await, because requests run
 * on background executors and their answers are posted back to the main looper.
 */
package app.cache.session

import android.content.res.Configuration
import android.os.Looper
import android.view.FrameMetrics
import android.view.Surface
import androidx.fragment.app.Fragment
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
import app.check.response.CheckResponse
import app.check.response.InitResponse
import app.core.SdkSettings
import app.perf.frame.FrameStats
import app.render.simplified.RenderingData
import app.render.simplified.RenderingModeEvent
import app.storage.files.FileUtil
import com.calrilin.unityplayer.MFUnityPlayerActivity
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.integration.IntegrationListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowDisplay
import sdk.internal.recorder.core.engine.video.metrics.FrameMetricsCollector
import recording.RecordingServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var server: RecordingServer
    private val rendering get() = SdkSettings.renderingSettings()

    @Before
    fun startServer() {
        // Port 0 lets the server bind any free port, and url() then gives the address it actually
        // took.
        server = RecordingServer.start("http://127.0.0.1:0")
        val app = RuntimeEnvironment.getApplication()
        // The key is the package of SdkSettings plus ".SERVER_URL", the same key that
        // RecordSettingsSender reads from the application meta-data, so every request goes to this
        // server.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("app.core.SERVER_URL", server.url())
        // Removes every saved session, so each test starts with nothing on disk to be handled as
        // cached data.
        FileUtil.deleteFile(File(FileUtil.sessionsPath))
    }

    @After
    fun stopServer() = server.close()

    /**
     * Each round runs the tasks waiting on the main looper, where the executors post their
     * answers, and then sleeps. After 500 rounds of 10 ms, roughly five seconds, the test fails.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the app did not get there")
    }

    /** Launches the app and waits for the session's check and first init. */
    private fun launch() = Robolectric.buildActivity(MFUnityPlayerActivity::class.java).setup()
        .also { await { rendering.getInitResponse("0") != null } }

    /** Launches the app and saves a record; the next record's init is then there too. */
    private fun launchAndSaveARecord() = launch().also {
        // Pausing saves record 0, after which the session asks for the ids of record 1, so this
        // waits until that init response arrives.
        it.pause()
        await { rendering.getInitResponse("1") != null }
    }

    /**
     * Passing false selects this run's session folder, as RecordingUploader does, rather than the
     * folder of a cached session.
     */
    private fun record(index: Int) = JSONObject(FileUtil.sessionRecordPath(false, rendering.getSessionKey(), index).readText())

    private fun listener(heard: MutableList<String>) = object : IntegrationListener {
        override fun onSessionReady(sessionUrl: String) { heard += sessionUrl }
        override fun onVisitorReady(visitorUrl: String) { heard += visitorUrl }
    }

    /**
     * The check answer gives the visitor URL and the init of record 0 gives the session URL, so
     * the listener hears them in that order. A listener set once both are known is handed both at
     * once, session first.
     */
    @Test
    fun aSessionIsCheckedInitializedAndItsUrlsGivenAndStored() {
        val heard = mutableListOf<String>()
        rendering.setIntegrationListener(listener(heard))
        launch()
        val visitorUrl = rendering.getCheckResponse()!!.visitorUrl!!
        val sessionUrl = rendering.getInitResponse("0")!!.playUrl!!
        assertTrue(visitorUrl.startsWith(server.url() + "/visitors/"))
        assertEquals(listOf(visitorUrl, sessionUrl), heard)
        assertEquals(listOf(sessionUrl, visitorUrl), listOf(SdkFacade.getSessionUrl(), SdkFacade.getVisitorUrl()))

        val later = mutableListOf<String>()
        rendering.setIntegrationListener(listener(later))
        assertEquals(listOf(sessionUrl, visitorUrl), later)
    }

    @Test
    fun trackingCallsAreKeptByTheTrackingModeAndOrientationComesFromTheActivity() {
        val controller = launch()
        val activity = controller.get()
        fun trackAll() = with(rendering) {
            trackClickSelector(FocusSelector("button"))
            addFocusLostSelector(FocusSelector("name"))
            trackFocusGain(FocusSelector("age"))
            trackMultitouch(MultitouchEvent(emptyList()))
            trackGesture(GestureEvent("swipe"))
            trackKeyboardEvent(KeyboardEvent(true))
            trackRageClick(RageClickEvent("button", 5))
            trackActivityState(activity, ViewState.STOP, false)
            trackFragmentState(Fragment(), ViewState.START, true)
            trackConnectionEvent(ConnectionEvent("vpn"))
            trackRenderingModeEvent(RenderingModeEvent("wireframe"))
            trackEventTrackingModeEvent(EventTrackingModeEvent(EventTrackingMode.IGNORE_RAGE_CLICKS))
            trackInterceptedRequest(InterceptedRequest("https://calrilin.com", "GET", 200, 12))
            trackCrashEvent(CrashEvent("boom"))
            trackRenderingData(RenderingData(emptyList()))
        }
        // The order of the lists matches the counts in the assertions below. For example,
        // selectors is 3 because trackAll adds one click, one focus-lost and one focus-gain
        // selector.
        val lists = listOf("selectors", "multitouches", "gestures", "keyboard_events", "rage_clicks", "views",
            "connections", "rendering_modes", "tracking_modes", "requests", "crashes", "rendering_data")
        fun counts(record: JSONObject) = lists.map { record.getJSONArray(it).length() }

        ShadowDisplay.getDefaultDisplay().let { shadowOf(it).setRotation(Surface.ROTATION_90) }
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(90, rendering.getOrientationDegrees())
        trackAll()
        controller.pause()
        // Views, connections, rendering modes and tracking modes each hold one entry more than
        // trackAll adds. The extra entry comes from the run itself, not from these calls.
        assertEquals(listOf(3, 1, 1, 1, 1, 3, 2, 2, 2, 1, 1, 1), counts(record(0)))
        // The first orientation entry has rotation 0, and the entry after the rotation has 1, the
        // value of Surface.ROTATION_90, while getOrientationDegrees reports 90.
        assertEquals(listOf(0, 1), (0..1).map { record(0).getJSONArray("orientations").getJSONObject(it).getInt("rotation") })

        SdkFacade.setEventTrackingMode("IGNORE_USER_INTERACTION")
        controller.resume()
        trackAll()
        controller.pause()
        // Under IGNORE_USER_INTERACTION the selectors, multitouches, gestures, keyboard events,
        // requests and crashes of record 1 stay empty. Rage clicks, views, the state lists and
        // rendering data are still kept.
        assertEquals(listOf(0, 0, 0, 0, 1, 3, 2, 2, 2, 0, 0, 1), counts(record(1)))
    }

    @Test
    fun aSaveWritesTheRecordAndStartsTheNextWithTheLastStates() {
        val controller = launch()
        controller.pause()
        val first = record(0)
        assertEquals(0, first.getInt("index"))
        assertFalse(first.getBoolean("closing"))
        // This is the same device size that InitRequest sends in ModelsTest.
        assertEquals(listOf(320, 470), listOf(first.getInt("width"), first.getInt("height")))
        assertTrue(first.getLong("session_start") > 0 && first.getLong("session_duration") >= 0)
        // One save has moved the session index from 0 to 1.
        assertEquals(1, rendering.getSessionIndex())
        await { rendering.getInitResponse("1") != null }

        controller.resume()
        controller.pause()
        val second = record(1)
        // Each state list of the new record starts with just the last state, re-stamped with the
        // session start, as ListUtils.keepLastAndUpdate does in HelpersTest.
        for (states in listOf("orientations", "connections", "rendering_modes", "tracking_modes")) {
            assertEquals(1, second.getJSONArray(states).length())
            assertEquals(second.getLong("session_start"), second.getJSONArray(states).getJSONObject(0).getLong("time"))
        }
        await { rendering.getInitResponse("2") != null }
    }

    @Test
    fun closingUploadsTheRecordsAndTheCleanerRemovesThem() {
        val controller = launchAndSaveARecord()
        val name = rendering.getSessionKey()
        val visitorUrl = rendering.getCheckResponse()!!.visitorUrl
        controller.stop().destroy()
        assertNull(SdkFacade.loadInitResponse()!!.playUrl)
        assertFalse(rendering.hasSession())
        assertTrue(rendering.hasPendingData())
        // Both records reach the server, and the cleaner deletes each record file only after its
        // upload is answered ok.
        await { server.uploads().size == 2 && !FileUtil.sessionRecordPath(false, name, 0).exists() && !FileUtil.sessionRecordPath(false, name, 1).exists() }
        // Exactly one of the two uploads, the record saved when the activity was destroyed,
        // carries closing true.
        assertEquals(setOf(false, true), server.uploads().values.map { JSONObject(it).getBoolean("closing") }.toSet())
        launch()
        // The visitor id stored from the first check is sent again by the next launch, so the
        // server returns the same visitor URL.
        assertEquals("the next run is the same visitor", visitorUrl, rendering.getCheckResponse()!!.visitorUrl)
    }

    @Test
    fun theResumedActivitysFramesAreMeasured() {
        val window = shadowOf(launch().get().window)
        fun frame(layout: Long, draw: Long) = FrameMetricsBuilder()
            .setMetric(FrameMetrics.LAYOUT_MEASURE_DURATION, layout).setMetric(FrameMetrics.DRAW_DURATION, draw).build()
        // The expected total averages imply frame totals of 10 and 30 ms. Only 30 ms is over the
        // 16 ms threshold, so one frame of two is janky, 50 percent. Layout averages (6+22)/2 = 14
        // ms and draw averages (4+8)/2 = 6 ms.
        window.reportOnFrameMetricsAvailable(frame(6_000_000, 4_000_000))
        window.reportOnFrameMetricsAvailable(frame(22_000_000, 8_000_000))
        assertEquals(FrameStats(2, 1, 50f, 20f, 14f, 6f, 0f, 0f), FrameMetricsCollector.snapshot())
        // A snapshot resets the counters, so an immediate second snapshot has no frames.
        assertEquals(0, FrameMetricsCollector.snapshot().framesRendered)
    }

    @Test
    fun aFailedUploadMarksTheRecord() {
        val controller = launchAndSaveARecord()
        val name = rendering.getSessionKey()
        // With the server gone every post throws, so onSent marks each record as failed and leaves
        // its file on disk.
        server.close()
        controller.stop().destroy()
        await { FileUtil.isUploadFailed(name, 0) && FileUtil.isUploadFailed(name, 1) }
        assertTrue(FileUtil.sessionRecordPath(false, name, 1).exists())
    }

    @Test
    fun aFormerRunsSessionsAreUploadedOrDeletedOneAfterTheOther() {
        // Writes records that a former run left: two for FORMER_A with no ids, and one for
        // FORMER_B. FORMER_B also gets a check response with recording.ok false, plus stored ids.
        val record = """{"session_start":1000,"session_duration":50}"""
        for ((name, index) in listOf("FORMER_A" to 0, "FORMER_A" to 1, "FORMER_B" to 0)) {
            FileUtil.writeText(record, FileUtil.sessionRecordPath(true, name, index))
            FileUtil.videoImagesFiles(true, true, name, "$index")
            FileUtil.markUploadFailed(name, index)
        }
        val notRecording = JSONObject("""{"ok":true,"vid":"v","recording":{"ok":false,"writerHost":"${server.url()}"},
            "options":{"storeGroup":"g","mobileFramerate":1,"mobileBitrate":1,"mobileTargetHeight":1,"maxRecordDuration":1,"mobileData":true},"consent":{}}""")
        FileUtil.writeJson(CheckResponse.deserialize(notRecording).toJson(), FileUtil.sessionInitInfoFile(true, "FORMER_B"))
        FileUtil.writeJson(InitResponse("s", "1", null).apply { ok = true }.toJson(), FileUtil.sessionRecordingInfoFile(true, "FORMER_B", "0"))

        launch()
        await { !File(FileUtil.sessionsPath, "FORMER_A").exists() && !File(FileUtil.sessionsPath, "FORMER_B").exists() }
        assertEquals(listOf(record, record), server.uploads().values.toList())
        // FORMER_A's two records had no ids and asked for them; the live session asked for its
        // record 0. Only FORMER_A's two records reach the upload endpoint.
        assertEquals("each record asked for its ids once, the live session's first too", 3, server.recordIds())
    }
}
