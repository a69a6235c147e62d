package sdk.internal.core.base.capture.window.root.model.data

import android.graphics.Rect
import android.view.View

/**
 * The root view of one of the app's windows.
 */
class ViewRoot(private val view: View) {
    /** Where the window's root lies on the screen. */
    fun bounds(): Rect {
        // These are screen coordinates, unlike ViewBounds.boundsOf, which uses the window.
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
