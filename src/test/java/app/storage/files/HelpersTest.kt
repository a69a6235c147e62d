/*
 * Checks the formats of the random ids and how ListUtils keeps only changes of a timed value and
 * carries the last state forward.
 */
package app.storage.files

import app.geometry.TimedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * A minimal TimedValue that records the timestamp it is given, so the test can read it back.
     */
    private class Timed(val v: String, var time: Long = 0) : TimedValue<String> {
        override fun value() = v
        override fun setTimestamp(timestamp: Long) { time = timestamp }
    }

    @Test
    fun idGeneratorLengthsAndAlphabets() {
        // Salts use uppercase letters and digits; the random token also allows lowercase letters,
        // '_' and '-'.
        assertTrue(IdGenerator.generateSalt().matches(Regex("[A-Z0-9]{18}")))
        assertTrue(IdGenerator.generateShortSalt().matches(Regex("[A-Z0-9]{10}")))
        assertTrue(IdGenerator.randomToken().matches(Regex("[A-Za-z0-9_-]{10}")))
        assertEquals("", IdGenerator.randomAlphanumeric(0))
        assertEquals(36, IdGenerator.uuid().length)
    }

    @Test
    fun listUtilsKeepChangesAndTheLastState() {
        val list = mutableListOf<Timed>()
        // Only a value equal to the current last entry is dropped, so a, a, b, a keeps the second
        // a after b.
        listOf("a", "a", "b", "a").forEach { ListUtils.addIfDifferent(list, Timed(it)) }
        assertEquals(listOf("a", "b", "a"), list.map { it.v })
        // Keeps just the last entry and stamps it with 42; an empty list stays empty.
        val kept = ListUtils.keepLastAndUpdate(list, 42L)
        assertEquals(1, kept.size)
        assertEquals(42L, kept[0].time)
        assertTrue(ListUtils.keepLastAndUpdate(mutableListOf<Timed>(), 1L).isEmpty())
    }
}
