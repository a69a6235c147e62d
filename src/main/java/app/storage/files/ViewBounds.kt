package app.storage.files

import android.app.Activity
import androidx.fragment.app.Fragment

object ViewBounds {
    /** The name a screen is tracked under: its class's simple name. */
    fun getActivityName(activity: Activity): String = activity.javaClass.simpleName

    fun getFragmentName(fragment: Fragment): String = fragment.javaClass.simpleName
}
