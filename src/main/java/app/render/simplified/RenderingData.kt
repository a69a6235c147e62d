/*
 * Writes a simplified frame as one flat JSON array of rectangles, each tagged with the index of
 * its item, plus the frame's time.
 */
package app.render.simplified

import app.json.JsonConvertible
import org.json.JSONArray
import org.json.JSONObject

/**
 * A frame drawn as simplified rectangles, item by item.
 */
class RenderingData(private val items: List<SimplifiedRenderingItem>, private val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject {
        val rects = JSONArray()
        items.forEachItem { _, simplifiedItems, index ->
            simplifiedItems.forEach {
                // Each rectangle carries its item index, so a reader can regroup the flat list by
                // item.
                rects.put(JSONObject().put("item", index).put("color", it.color).put("clipped", it.clipped).put("hidden", it.hidden)
                    .put("left", it.rect.left).put("top", it.rect.top).put("right", it.rect.right).put("bottom", it.rect.bottom))
            }
        }
        return JSONObject().put("rects", rects).put("time", time)
    }
}
