package app.storage.files

import app.geometry.TimedValue

object ListUtils {

    @JvmStatic
    fun <T, H : TimedValue<T>> addIfDifferent(list: MutableList<H>, toAdd: H) {
        // An empty list always takes the element. Otherwise the element is appended only if its
        // value differs from the last one.
        if (list.isEmpty() || list.last().value() != toAdd.value()) {
            list.add(toAdd)
        }
    }

    // Keeps only the last element, with its timestamp set to the given value
    @JvmStatic
    fun <T, H : TimedValue<T>> keepLastAndUpdate(list: MutableList<H>, firstTimestampMillis: Long): MutableList<H> =
        if (list.isNotEmpty()) arrayListOf(list.last().apply { setTimestamp(firstTimestampMillis) }) else list
}
