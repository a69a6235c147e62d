/*
 * Iterates rendering items, passing each one's unwrapped fields and its list index.
 */
package app.render.simplified

inline fun List<SimplifiedRenderingItem>.forEachItem(onEach: (renderingItem: RenderingItem, simplifiedItems: List<SimplifiedItem>, index: Int) -> Unit): Unit {
    forEachIndexed { index, item -> onEach(item.renderingItem, item.simplifiedItems, index) }
}
