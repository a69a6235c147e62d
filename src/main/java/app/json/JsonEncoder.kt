/*
 * Compares two JSON texts structurally, walking nested objects and arrays recursively, so key
 * order is ignored but array order counts.
 */
package app.json

import org.json.JSONArray
import org.json.JSONObject

object JsonEncoder {
    /**
     * Whether two JSON texts hold the same values, whatever the order of their keys.
     */
    fun compare(first: String, second: String): Boolean = try {
        same(JSONObject(first), JSONObject(second))
    } catch (e: Exception) {
        // Text that does not parse as a JSON object, such as a top-level array, compares unequal.
        false
    }

    private fun same(a: Any?, b: Any?): Boolean = when {
        a is JSONObject && b is JSONObject ->
            a.keys().asSequence().toSet() == b.keys().asSequence().toSet() && a.keys().asSequence().all { same(a.get(it), b.get(it)) }
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { same(a.get(it), b.get(it)) }
        // Numbers compare by double value, so 1 and 1.0 are equal.
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        else -> a == b
    }
}
