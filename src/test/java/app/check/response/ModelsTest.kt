/*
 * Checks how the request and response models are turned into JSON and read back from it: which
 * keys are written, which defaults fill missing fields, and how values round-trip. The expected
 * numbers come from the Robolectric device: a screen of 320 by 470 and its Build.MODEL in the user
 * agent.
 */
package app.check.response

import android.os.Build
import app.storage.files.SdkInfo
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()

    @Test
    fun requestsToJson() {
        val check = CheckRequest("key", null, "user", null, null).toJson()
        // The null visitor id is left out, while internalProps is written even though it was
        // passed null.
        assertEquals(setOf("key", "uid", "internalProps", "userAgent"), keys(check))
        assertTrue(check.getString("userAgent").contains(Build.MODEL))

        val init = InitRequest("key", "visitor", null).toJson()
        // The null third argument of InitRequest adds no key. The version, user agent and device
        // size are filled in by the request itself.
        assertEquals(setOf("key", "vid", "version", "userAgent", "deviceWidth", "deviceHeight"), keys(init))
        assertEquals(SdkInfo.instance.version(), init.getString("version"))
        assertEquals(320, init.getInt("deviceWidth"))
        assertEquals(470, init.getInt("deviceHeight"))
    }

    @Test
    fun checkResponseFromJsonWithDefaults() {
        val response = CheckResponse.deserialize(JSONObject("""{"vid":"v1",
            "options":{"storeGroup":"eu","mobileFramerate":2,"mobileBitrate":100,"mobileTargetHeight":720,
                "maxRecordDuration":60,"mobileData":true,"mobileRenderingMode":"null"},"consent":{}}"""))
        // A missing ok reads as false and a missing recording as null, so recording counts as
        // disabled. The string "null" for the rendering mode reads as no mode at all.
        assertFalse(response.ok)
        assertNull(response.recording)
        assertFalse(response.isRecordingEnabled())
        assertEquals(CheckResponse.Consent(false, false, false), response.consent)
        assertFalse(response.options.recordNetwork)
        assertTrue(response.options.canSwitchRenderingMode)
        assertNull(response.options.mobileRenderingMode)

        val recording = JSONObject("""{"ok":true,"writerHost":"http://127.0.0.1:1"}""")
        // Adding recording settings and setting ok makes the response survive a toJson and
        // deserialize round trip unchanged. A missing sensitive flag reads as false.
        val full = response.copy(recording = CheckResponse.RecordingSettings.deserialize(recording)).apply { ok = true }
        val again = CheckResponse.deserialize(full.toJson())
        assertEquals(full, again)
        assertTrue(again.ok && again.isRecordingEnabled())
        assertEquals(false, again.recording!!.sensitive)
    }

    @Test
    fun initAndGeneralResponses() {
        val init = InitResponse.deserialize(JSONObject("""{"ok":true,"sid":"s","rid":"r"}"""))
        assertEquals(InitResponse("s", "r", null), init)
        assertTrue(init.ok)
        // ok is written first, and the null third field is left out of the JSON.
        assertEquals("""{"ok":true,"sid":"s","rid":"r"}""", init.toJson().toString())
        // An InitResponse without ok reads as not ok, while a GeneralResponse without ok, tested
        // below, throws JSONException instead.
        assertFalse(InitResponse.deserialize(JSONObject("{}")).ok)

        val general = GeneralResponse.deserialize(JSONObject("""{"ok":false,"error":"bad","message":"no"}"""))
        assertEquals(GeneralResponse("bad", "no"), general)
        assertFalse(general.ok)
        try {
            GeneralResponse.deserialize(JSONObject("""{"error":"bad"}"""))
            throw AssertionError("a response without ok is an error")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun recordDataFromASavedRecord() {
        // The index comes from the string "2". A start of 1000 ms after the epoch becomes
        // 00:00:01.000 UTC, and the close time is the start plus the duration, 1000 + 250 = 1250
        // ms.
        val data = RecordData.parse("2", JSONObject("""{"session_start":1000,"session_duration":250}"""))
        assertEquals(RecordData(2, "1970-01-01T00:00:01.000Z", "1970-01-01T00:00:01.250Z"), data)
        assertEquals(setOf("index", "timeStart", "timeClose"), keys(data.toJson()))
    }
}
