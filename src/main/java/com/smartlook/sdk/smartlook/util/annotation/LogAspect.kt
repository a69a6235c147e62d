package com.smartlook.sdk.smartlook.util.annotation

/**
 * What a log line is about: the library's own workings, what its users should see, or the
 * consistency check of its files and preferences.
 */
enum class LogAspect {
    /**
     * Logger writes this name in brackets before each message.
     */
    PRIVATE,
    PUBLIC,
    CONSISTENCY
}
