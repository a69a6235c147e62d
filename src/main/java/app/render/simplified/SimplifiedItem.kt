/*
 * A colored rectangle, optionally marked clipped or hidden.
 */
package app.render.simplified

import android.graphics.RectF
import androidx.annotation.ColorInt

class SimplifiedItem(@ColorInt val color: Int, val rect: RectF, val clipped: Boolean = false, val hidden: Boolean = false)
