package app.storage.files.device

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.view.WindowManager
import app.storage.files.ContextExtractorUtil

/**
 * The device's screen, in pixels.
 */
object DeviceInfo {
    fun width(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    fun height(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()

    /**
     * Looked up on every call, so a rotation or display change is seen at once.
     */
    private fun display() =
        (ContextExtractorUtil.applicationContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    /** The screen's rotation in degrees: 0, 90, 180 or 270. */
    fun rotation(): Int = display().rotation * 90

    /** The whole screen's size as it is turned now. */
    fun displaySize(): Point? = Point().also { display().getRealSize(it) }
}
