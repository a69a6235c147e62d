package app.storage.files

import app.geometry.IntSize
import app.geometry.JsonPoint
import app.geometry.TimedValue
import app.perf.frame.FrameStats
import app.perf.frame.ViewSize
import app.render.simplified.RenderingItem
import app.render.simplified.SimplifiedItem
import app.render.simplified.SimplifiedRenderingItem
import app.render.simplified.forEachItem
import android.graphics.RectF
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private class Timed(val v: String, var time: Long = 0) : TimedValue<String> {
        override fun value() = v
        override fun setTimestamp(timestamp: Long) { time = timestamp }
    }

    @Test
    fun idGeneratorLengthsAndAlphabets() {
        assertTrue(IdGenerator.generateSalt().matches(Regex("[A-Z0-9]{18}")))
        assertTrue(IdGenerator.generateShortSalt().matches(Regex("[A-Z0-9]{10}")))
        assertTrue(IdGenerator.randomToken().matches(Regex("[A-Za-z0-9_-]{10}")))
        assertEquals("", IdGenerator.randomAlphanumeric(0))
        assertEquals(36, IdGenerator.uuid().length)
    }

    @Test
    fun listUtilsKeepChangesAndTheLastState() {
        val list = mutableListOf<Timed>()
        listOf("a", "a", "b", "a").forEach { ListUtils.addIfDifferent(list, Timed(it)) }
        assertEquals(listOf("a", "b", "a"), list.map { it.v })
        val kept = ListUtils.keepLastAndUpdate(list, 42L)
        assertEquals(1, kept.size)
        assertEquals(42L, kept[0].time)
        assertTrue(ListUtils.keepLastAndUpdate(mutableListOf<Timed>(), 1L).isEmpty())
    }

    @Test
    fun sizesPointsStatsAndItems() {
        assertEquals("""{"width":5,"height":-1}""", ViewSize.deserialize(JSONObject("""{"width":5}"""))!!.toJson().toString())
        val size = IntSize(2, 3)
        assertEquals(IntSize(7, 3), IntSize.`withSize$default`(size, 7, 9, 2, null))
        assertEquals(IntSize(2, 9), IntSize.`withSize$default`(size, 7, 9, 1, null))
        assertEquals("""{"x":1.5,"y":2}""", object : JsonPoint(1.5f, 2f) {}.toJson().toString())
        assertTrue(FrameStats(10, 2, 20f, 1f, 2f, 3f, 4f, 5f).toString()
            .startsWith("frames rendered: 10\njanky frames: 2 (20.00% of all frames)\naverage render duration: 1.00 ms\n"))

        val item = SimplifiedItem(0, RectF())
        val seen = mutableListOf<Int>()
        listOf(SimplifiedRenderingItem(RenderingItem(), listOf(item)), SimplifiedRenderingItem(RenderingItem(), emptyList()))
            .forEachItem { _, items, index -> seen.add(index * 10 + items.size) }
        assertEquals(listOf(1, 10), seen)
    }
}
