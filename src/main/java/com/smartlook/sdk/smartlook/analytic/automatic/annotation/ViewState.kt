package com.smartlook.sdk.smartlook.analytic.automatic.annotation

/**
 * A screen's state change: it started, or it stopped.
 */
enum class ViewState {
    /**
     * ViewEvent writes the name, so renaming a constant changes the JSON.
     */
    START,
    STOP
}
