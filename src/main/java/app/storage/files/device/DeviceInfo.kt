package app.storage.files.device

import android.content.res.Resources

/**
 * The device's screen, in pixels.
 */
object DeviceInfo {
    fun width(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    fun height(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()
}
