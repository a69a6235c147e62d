/*
 * Holds a summary of frame rendering, meaning frame and jank counts plus per-phase timings, and
 * renders it as a multi-line text report. The counts are read-only, while the five duration fields
 * can be changed after construction.
 */
package app.perf.frame

data class FrameStats(
    val framesRendered: Int,
    val jankyFrames: Int,
    val jankPercent: Float,
    var renderDuration: Float,
    var layoutMeasureDuration: Float,
    var drawDuration: Float,
    var gpuCommandsDuration: Float,
    var animationDuration: Float,
) {
    /**
     * Every line of the report ends with a newline, including the last one. Each float is printed
     * with two decimals in the default locale, so a jankPercent of 3.14159 prints as "3.14".
     */
    override fun toString() = StringBuilder()
        .append("frames rendered: ").append(this.framesRendered).append('\n')
        .append("janky frames: ").append(this.jankyFrames)
        .append(" (").append(String.format("%.2f", this.jankPercent)).append("% of all frames)").append('\n')
        .append("average render duration: ").append(String.format("%.2f", this.renderDuration)).append(" ms").append('\n')
        .append("average layout measure duration: ").append(String.format("%.2f", this.layoutMeasureDuration)).append(" ms").append('\n')
        .append("average draw duration: ").append(String.format("%.2f", this.drawDuration)).append(" ms").append('\n')
        .append("average GPU commands duration: ").append(String.format("%.2f", this.gpuCommandsDuration)).append(" ms").append('\n')
        .append("average animation duration: ").append(String.format("%.2f", this.animationDuration)).append(" ms").append('\n')
        .toString()
}
