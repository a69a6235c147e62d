/*
 * Checks session storage against a real sessions directory under Robolectric. Each test starts
 * with that directory deleted and builds session folders with chosen modification times through
 * session(). It then drives FileUtil's free-space rule, consistency check, upload-failed flags and
 * cached responses, then SessionStorage keys and RenderingModeController modes. Steps inside a
 * test build on one another, since the directory, SdkPreferences and SdkFacade state carry from
 * one call to the next.
 */
package app.storage.files

import app.cache.SdkFacade
import app.cache.session.SessionStorage
import app.check.response.CheckResponse
import app.core.SdkSettings
import app.sdk.core.base.data.prefs.SdkPreferences
import app.sdk.core.base.data.recording.config.SessionConfigProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * A getter, so each use reads FileUtil.sessionsPath again instead of keeping the first value.
     */
    private val root get() = File(FileUtil.sessionsPath)

    @Before
    fun emptySessions() {
        // Removes the whole tree so folders left by an earlier test cannot become the oldest
        // session here.
        FileUtil.deleteFile(root)
    }

    /**
     * The folder must exist before setLastModified, which cannot set the time of a missing file;
     * the time decides which session counts as oldest.
     */
    private fun session(name: String, modified: Long) = File(root, name).apply { mkdirs(); setLastModified(modified) }

    @Test
    fun freeSpaceRuleDeletesTheOldestSessionButNeverTheCurrentOne() {
        SdkSettings.renderingSettings().createSessionIfMissing()
        // The current session gets time 1000, older than NEWER at 2000, so it would be the first
        // to go if the rule did not spare it.
        val current = session(SdkSettings.renderingSettings().getSessionKey(), 1_000)
        val newer = session("NEWER", 2_000)
        // Half the blocks are available, so the call reports true and deletes nothing.
        ShadowStatFs.registerStats(root.parent, 1_000_000, 500_000, 500_000)
        assertTrue(FileUtil.tryFreeSpaceForWrite())
        assertTrue(newer.exists())

        // With only 1000 of 1,000,000 blocks available and no session older than the current one,
        // the call reports false and keeps both folders, NEWER included.
        ShadowStatFs.registerStats(root.parent, 1_000_000, 1_000, 1_000)
        assertFalse(FileUtil.tryFreeSpaceForWrite())
        assertTrue(current.exists() && newer.exists())
        val oldest = session("OLDEST", 500)
        // The stats are not registered again, so this true comes with the same low reading, once
        // OLDEST at time 500 is removed.
        assertTrue(FileUtil.tryFreeSpaceForWrite())
        assertFalse(oldest.exists())
    }

    @Test
    fun consistencyCheckRemovesFilesOfBrokenPreferencesOrOfAnotherConfig() {
        session("KEPT", 1)
        // A config equal to SessionConfigProvider.current() leaves the session in place.
        FileUtil.writeText(SessionConfigProvider.current(), FileUtil.configRawFile(true, "KEPT", 0))
        FileUtil.checkConsistency()
        assertTrue(File(root, "KEPT").exists())

        SdkPreferences.clear()
        // With the preferences cleared, a config of another version makes the check delete the
        // session folder.
        FileUtil.writeText("""{"version":"0.1"}""", FileUtil.configRawFile(true, "KEPT", 0))
        FileUtil.checkConsistency()
        assertFalse(File(root, "KEPT").exists())

        session("AGAIN", 1)
        // AGAIN has no config file and survives, so a missing config alone removes nothing.
        FileUtil.checkConsistency()
        assertTrue(File(root, "AGAIN").exists())
        SdkPreferences.clear()
        // An unfinished JSON value in the preferences makes the check delete the sessions and drop
        // that entry as well.
        SdkPreferences.prefs().edit().putString("broken", "{\"unfinished").commit()
        FileUtil.checkConsistency()
        assertFalse(File(root, "AGAIN").exists())
        assertNull(SdkPreferences.prefs().getString("broken", null))
    }

    @Test
    fun uploadFailedFlagsAndSavedResponses() {
        FileUtil.markUploadFailed("S", 0)
        // No flag is kept until videoImagesFiles has created the files for this session and index.
        assertFalse(FileUtil.isUploadFailed("S", 0))
        FileUtil.videoImagesFiles(true, true, "S", "0")
        FileUtil.markUploadFailed("S", 0)
        assertTrue(FileUtil.isUploadFailed("S", 0))

        val file = FileUtil.sessionInitInfoFile(true, "S")
        // A missing file loads as null, and so does the truncated JSON written below, instead of
        // throwing.
        assertNull(FileUtil.loadFromCache(file, CheckResponse::class.java))
        val response = CheckResponse.deserialize(JSONObject("""{"ok":true,"vid":"v","options":{"storeGroup":"g","mobileFramerate":1,
            "mobileBitrate":1,"mobileTargetHeight":1,"maxRecordDuration":1,"mobileData":true},"consent":{"ip":true}}"""))
        FileUtil.writeJson(response.toJson(), file)
        assertEquals(response, FileUtil.loadFromCache(file, CheckResponse::class.java))
        FileUtil.writeText("{\"ok\":", file)
        assertNull(FileUtil.loadFromCache(file, CheckResponse::class.java))
    }

    @Test
    fun sessionKeysAndRestrictedRenderingModes() {
        val storage = SessionStorage()
        storage.saveSessionKey("first")
        val key = SdkFacade.sessionKey()!!
        // A fresh SessionStorage reads the key saved through another instance, so the keys are not
        // held per instance.
        assertEquals(key, SessionStorage().loadSessionKey("first"))
        storage.refreshSessionId()
        storage.saveSessionKey("second")
        // refreshSessionId changes SdkFacade's key, so the name "second" stores a different value.
        assertNotEquals(key, storage.loadSessionKey("second"))
        storage.removeSessionKey("first")
        assertNull(SessionStorage().loadSessionKey("first"))

        SdkFacade.setRenderingMode("wireframe")
        // With true the chosen wireframe mode stays; with false it falls back to native, while
        // no_rendering stays even with false.
        RenderingModeController.applyRenderingMode(true)
        assertEquals("wireframe", SdkFacade.renderingMode())
        RenderingModeController.applyRenderingMode(false)
        assertEquals("native", SdkFacade.renderingMode())
        SdkFacade.setRenderingMode("no_rendering")
        RenderingModeController.applyRenderingMode(false)
        assertEquals("no_rendering", SdkFacade.renderingMode())
    }
}
