package com.smartlook.sdk.smartlook.analytic.api

/**
 * Which events are tracked: all of them, or all but one kind.
 */
enum class EventTrackingMode {
    /**
     * resolve matches names exactly, so stored names must match these constants, including case.
     */
    FULL_TRACKING,
    IGNORE_USER_INTERACTION,
    IGNORE_NAVIGATION_INTERACTION,
    IGNORE_RAGE_CLICKS;

    companion object {
        /** The mode of that name; none or an unknown name is full tracking. */
        fun resolve(name: String?): EventTrackingMode = values().firstOrNull { it.name == name } ?: FULL_TRACKING
    }
}
