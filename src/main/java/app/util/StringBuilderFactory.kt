/*
 * Creates a mutable StringBuilder that starts with the given text.
 */
package app.util

object StringBuilderFactory {
    fun create(text: String): StringBuilder = StringBuilder(text)
}
