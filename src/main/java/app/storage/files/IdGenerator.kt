/*
 * Produces random identifiers. Salts are fixed-length strings drawn with SecureRandom from
 * uppercase letters and digits, a ten-character token uses a wider alphabet, and the uuid methods
 * return UUID strings.
 */
package app.storage.files

import java.security.SecureRandom
import java.util.UUID

object IdGenerator {

    @JvmStatic
    fun randomAlphanumeric(length: Int): String {
        val buffer = StringBuilder()
        val rnd = SecureRandom()

        val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        // Each pass appends one randomly chosen character, so a length of zero or less returns an
        // empty string.
        while (buffer.length < length) {
            val index = rnd.nextInt(CHARS.length)
            buffer.append(CHARS[index])
        }

        return buffer.toString()
    }

    private fun randomUuid(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun generateSalt(): String = randomAlphanumeric(18)

    fun uuid(): String = randomUuid()

    fun uuidValue(): String = randomUuid()

    fun generateShortSalt(): String = randomAlphanumeric(10)

    /**
     * Generates random token composed of characters: a-zA-Z0-9_-
     */
    fun randomToken(): String {
        val buffer = StringBuilder()
        val rnd = SecureRandom()

        val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"
        // The length is fixed at 10, and each character comes from a 64-symbol alphabet.
        while (buffer.length < 10) {
            val index = rnd.nextInt(CHARS.length)
            buffer.append(CHARS[index])
        }

        return buffer.toString()
    }
}
