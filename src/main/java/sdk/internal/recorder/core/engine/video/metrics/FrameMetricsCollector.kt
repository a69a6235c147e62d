package sdk.internal.recorder.core.engine.video.metrics

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.perf.frame.FrameStats

/**
 * Metrics of the frames that the recorded activity's window renders. The start hands it each
 * resumed activity; a snapshot sums up the frames that came since the last one and starts over.
 */
object FrameMetricsCollector {
    /** A frame that takes longer than this, in nanoseconds, is janky. */
    private const val JANK_THRESHOLD = 16_000_000L
    /**
     * The order here is the order of the averages passed to FrameStats.
     */
    private val DURATIONS = intArrayOf(FrameMetrics.TOTAL_DURATION, FrameMetrics.LAYOUT_MEASURE_DURATION,
        FrameMetrics.DRAW_DURATION, FrameMetrics.COMMAND_ISSUE_DURATION, FrameMetrics.ANIMATION_DURATION)

    private var window: Window? = null
    private var frames = 0
    private var jankyFrames = 0
    private val sums = LongArray(DURATIONS.size)

    private val listener = Window.OnFrameMetricsAvailableListener { _, metrics, _ ->
        synchronized(this) {
            frames++
            if (metrics.getMetric(FrameMetrics.TOTAL_DURATION) > JANK_THRESHOLD) jankyFrames++
            DURATIONS.forEachIndexed { i, metric -> sums[i] += metrics.getMetric(metric) }
        }
    }

    fun track(activity: Activity) {
        // Only one window feeds the counts; the previous activity's window stops reporting.
        window?.removeOnFrameMetricsAvailableListener(listener)
        window = activity.window.also { it.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper())) }
    }

    @Synchronized
    fun snapshot(): FrameStats {
        // Nanoseconds become milliseconds per frame. Draw times of 4 ms and 8 ms over 2 frames
        // average 6 ms.
        val averages = sums.map { if (frames == 0) 0f else it / 1_000_000f / frames }
        // The janky share is a percentage: 1 janky frame in 2 gives 50.
        val stats = FrameStats(frames, jankyFrames, if (frames == 0) 0f else jankyFrames * 100f / frames,
            averages[0], averages[1], averages[2], averages[3], averages[4])
        // Starts over, so the next snapshot covers only frames after this one.
        frames = 0
        jankyFrames = 0
        sums.fill(0)
        return stats
    }
}
