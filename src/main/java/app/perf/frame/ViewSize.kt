/*
 * Stores a mutable width and height pair that can be written to and read from JSON, using -1 for
 * an unknown dimension. The companion object is the deserializer and also supplies the field specs
 * for both keys.
 */
package app.perf.frame

import app.geometry.FieldSpec
import app.json.JsonConvertible
import app.json.JsonDeserializer
import org.json.JSONObject

class ViewSize(width: Int, height: Int) : JsonConvertible {
    // -1 marks an unknown dimension
    constructor() : this(-1, -1)

    override fun equals(other: Any?): Boolean =
        other != null && other is ViewSize && other.width == this.width && other.height == this.height

    /**
     * Agrees with equals, since both use only width and height. For example, a 2x3 size hashes to
     * 2*31+3 = 65.
     */
    override fun hashCode(): Int = this.width * 31 + this.height

    var width: Int = width
    var height: Int = height

    override fun toJson(): JSONObject = JSONObject().apply {
        put("width", this@ViewSize.width)
        put("height", this@ViewSize.height)
    }

    companion object : JsonDeserializer<ViewSize> {
        private val FIELDS = listOf(
            FieldSpec("width", false),
            FieldSpec("height", false),
        )

        val fields: List<FieldSpec>
            get() = FIELDS

        /**
         * Any key that is absent falls back to -1, so an empty object gives the same value as the
         * no-argument constructor.
         */
        override fun deserialize(obj: JSONObject): ViewSize? =
            ViewSize(obj.optInt("width", -1), obj.optInt("height", -1))
    }
}
