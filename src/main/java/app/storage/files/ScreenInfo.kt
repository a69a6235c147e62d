package app.storage.files

import app.storage.files.device.DeviceInfo

/**
 * Takes the larger of both sides, so the result holds in either orientation.
 */
object ScreenInfo {
    /** The longer side of the screen, in pixels. */
    fun longerSide(): Int = DeviceInfo.displaySize()!!.let { maxOf(it.x, it.y) }
}
