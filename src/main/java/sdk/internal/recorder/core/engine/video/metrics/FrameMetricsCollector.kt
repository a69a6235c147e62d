package sdk.internal.recorder.core.engine.video.metrics

import app.perf.frame.FrameStats

/**
 * Metrics of the frames rendered for the recording. No part of the library renders frames yet,
 * so a snapshot counts none.
 */
object FrameMetricsCollector {
    fun snapshot() = FrameStats(0, 0, 0f, 0f, 0f, 0f, 0f, 0f)
}
