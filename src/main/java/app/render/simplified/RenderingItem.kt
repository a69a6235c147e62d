package app.render.simplified

/**
 * One item of a rendered frame, for which simplified rectangles are drawn.
 */
class RenderingItem
