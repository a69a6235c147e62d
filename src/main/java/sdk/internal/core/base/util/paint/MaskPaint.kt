package sdk.internal.core.base.util.paint

import android.graphics.Color
import android.graphics.Paint
import androidx.annotation.ColorInt

/**
 * The paint that covers sensitive areas of a frame: solid, in the mask colour (black when none is
 * set), with the text size of what is written on the mask.
 */
class MaskPaint(textSize: Float, @ColorInt color: Int?) : Paint() {
    /**
     * FILL paints solid areas, so the mask covers whatever lies under it.
     */
    init {
        style = Style.FILL
        this.color = color ?: Color.BLACK
        this.textSize = textSize
    }
}
