package sdk.internal.core.base.util.views

import android.view.View
import java.lang.ref.WeakReference

object ViewFilter {
    /**
     * Alpha zero counts as invisible even when visibility is VISIBLE. A parent's visibility is not
     * checked.
     */
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE && view.alpha > 0f

    /**
     * A view is sensitive when it is ignored, or an instance of an ignored class, and not tracked:
     * a tracked view is never masked.
     */
    fun isSensitive(
        view: View,
        ignoredViews: List<WeakReference<View>>,
        trackedViews: List<WeakReference<View>>,
        ignoredClasses: List<Class<*>>
    ): Boolean = trackedViews.none { it.get() === view } &&
        (ignoredViews.any { it.get() === view } || ignoredClasses.any { it.isInstance(view) })
}
