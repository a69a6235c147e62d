package app.storage.files

import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.fragment.app.Fragment

object ViewBounds {
    /** The name a screen is tracked under: its class's simple name. */
    fun getActivityName(activity: Activity): String = activity.javaClass.simpleName

    /**
     * Simple names only, so same-named classes in different packages share one tracked name.
     */
    fun getFragmentName(fragment: Fragment): String = fragment.javaClass.simpleName

    /** The view's bounds in its window. */
    fun boundsOf(view: View): Rect {
        // These are window coordinates. ViewRoot.bounds uses screen coordinates instead.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /** The smallest rectangle that holds both. */
    fun mergeBounds(first: Rect, second: Rect): Rect = Rect(first).apply { union(second) }
}
