package sdk.internal.recorder.core.engine.video.limits

/**
 * The most and the fewest frames a second that a record's video is taken at.
 */
object FrameLimits {
    /**
     * Both are frames a second. With these values a record's rate is kept between 1 and 10.
     */
    const val highValue = 10
    const val lowValue = 1
}
