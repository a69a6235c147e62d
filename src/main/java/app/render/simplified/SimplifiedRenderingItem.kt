/*
 * Pairs a rendering item with its simplified rectangles.
 */
package app.render.simplified

data class SimplifiedRenderingItem(val renderingItem: RenderingItem, val simplifiedItems: List<SimplifiedItem>)
