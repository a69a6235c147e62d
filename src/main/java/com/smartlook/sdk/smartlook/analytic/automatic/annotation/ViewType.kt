package com.smartlook.sdk.smartlook.analytic.automatic.annotation

/**
 * The kind of screen whose state changed.
 */
enum class ViewType {
    /**
     * ViewEvent writes the name, so renaming a constant changes the JSON.
     */
    ACTIVITY,
    FRAGMENT
}
