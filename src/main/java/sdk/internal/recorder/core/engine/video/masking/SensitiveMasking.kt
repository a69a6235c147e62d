package sdk.internal.recorder.core.engine.video.masking

/**
 * The levels of masking that the recorder supports: level 1 masks the sensitive views.
 */
enum class SensitiveMasking(val level: Int) {
    SENSITIVE_VIEWS(1);

    companion object {
        /**
         * A level with no entry, such as 0 or 2, gives null.
         */
        fun forLevel(level: Int): SensitiveMasking? = values().firstOrNull { it.level == level }
    }
}
