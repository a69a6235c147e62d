/*
 * Finds the on-screen rectangles of sensitive views and paints over them in a captured frame, then
 * rotates and scales frames to a video size. findSensitiveViews walks a view tree into a map keyed
 * by ViewMapKey. maskFrame takes two such maps, merges the rects whose keys match, and draws every
 * resulting rect onto the frame with a paint cached in sharedPaint, which the maskColor setter
 * rebuilds. computeVideoSize and fitVideoSize produce the target size for scaleFrame;
 * fitVideoSize's result is rounded to multiples of 16 by alignVideoSize.
 */
package sensitive.masking

import sdk.internal.core.base.capture.window.root.model.data.ViewRoot
import app.core.SdkSettings
import sdk.internal.core.base.util.views.ViewFilter
import sdk.internal.core.base.util.views.WebViewRects
import sdk.internal.core.base.util.paint.MaskPaint
import app.geometry.IntSize
import app.perf.frame.ViewSize
import app.render.LogUtils
import app.render.Logger
import app.storage.files.ScreenInfo
import app.storage.files.ViewBounds
import app.storage.files.device.DeviceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.ColorInt
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference
import kotlin.math.min

internal object ScreenMasker {

    private const val MASK_TEXT_SIZE = 28f
    private const val MAX_VIDEO_HEIGHT = 720

    /**
     * Half the longer screen side, capped at 720: a 2400 side gives 720, a 1280 side gives 640.
     */
    private fun maxVideoSide(): Int = min(ScreenInfo.longerSide() / 2, MAX_VIDEO_HEIGHT)

    fun computeVideoSize(): ViewSize {
        val sdkDisplayInfo = SdkSettings.displayInfo()
        val ratio: Float
        val side: Int
        // Height is always maxVideoSide() and width follows the display ratio, x/y for rotation 0
        // and y/x otherwise; e.g. 1080x2340 at rotation 0 with side 720 gives 0.4615 * 720 = 332,
        // so 332x720. displaySize() must be non-null or the !! throws.
        when (DeviceInfo.rotation()) {
            0 -> {
                ratio = sdkDisplayInfo.displaySize()!!.x.toFloat() / sdkDisplayInfo.displaySize()!!.y
                side = maxVideoSide()
            }
            else -> {
                ratio = sdkDisplayInfo.displaySize()!!.y.toFloat() / sdkDisplayInfo.displaySize()!!.x
                side = maxVideoSide()
            }
        }
        val videoSize = ViewSize((ratio * side).toInt(), maxVideoSide())
        Logger.log(LogAspect.PRIVATE, "VideoSize", "Max video size: ${LogUtils.toLogString(videoSize)}")
        return videoSize
    }

    // This map is used to identify same views (way how to match views pre draw and after draw)
    data class ViewMapKey(val view: View, val index: Int? = null)

    /**
     * Draws onto the passed bitmap itself and returns that same instance. A rect is drawn once per
     * merged entry, so a key present in both maps yields one merged rect rather than two.
     */
    @JvmStatic
    fun maskFrame(
        frame: Bitmap,
        preDrawSensitiveViews: Map<ViewMapKey, Rect>,
        afterDrawSensitiveViews: Map<ViewMapKey, Rect>
    ): Bitmap {
        val mergedViewBounds = arrayListOf<Rect>()
        val afterRemovalKeys = arrayListOf<ViewMapKey>()
        val bitmapCanvas = Canvas(frame)
        preDrawSensitiveViews.forEach { (preDrawSensitiveViewKey, preDrawSensitiveViewBounds) ->
            afterDrawSensitiveViews.forEach { (afterDrawSensitiveViewKey, afterDrawSensitiveViewBounds) ->
                if (preDrawSensitiveViewKey == afterDrawSensitiveViewKey) {
                    mergedViewBounds.add(
                        ViewBounds.mergeBounds(
                            preDrawSensitiveViewBounds,
                            afterDrawSensitiveViewBounds
                        )
                    )
                    afterRemovalKeys.add(preDrawSensitiveViewKey)
                }
            }
        }

        /**
         * afterRemovalKeys holds only keys found in both maps, so these two passes add each
         * unmatched rect exactly once, unchanged.
         */
        preDrawSensitiveViews.forEach { (preDrawSensitiveViewKey, preDrawSensitiveViewBounds) ->
            if (preDrawSensitiveViewKey !in afterRemovalKeys) mergedViewBounds.add(
                preDrawSensitiveViewBounds
            )
        }
        afterDrawSensitiveViews.forEach { (afterDrawSensitiveViewKey, afterDrawSensitiveViewBounds) ->
            if (afterDrawSensitiveViewKey !in afterRemovalKeys) mergedViewBounds.add(
                afterDrawSensitiveViewBounds
            )
        }

        mergedViewBounds.forEach {
            // The paint is created lazily on the first rect if maskColor was never set, then
            // reused; an empty rect list creates none.
            val paint = sharedPaint ?: MaskPaint(MASK_TEXT_SIZE, maskColor)
            sharedPaint = paint
            bitmapCanvas.drawRect(it, paint)
        }

        return frame
    }

    /**
     * Shared by maskFrame and the maskColor setter; replaced on each maskColor assignment.
     */
    private var sharedPaint: MaskPaint? = null

    @ColorInt
    var maskColor: Int? = null
        set(value) {
            field = value
            // Rebuilding here means the next maskFrame call uses the new color at once; a null
            // color is passed to MaskPaint as is.
            sharedPaint = MaskPaint(MASK_TEXT_SIZE, field)
        }

    @JvmStatic
    fun findSensitiveViews(
        rootView: ViewGroup,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>
    ): Map<ViewMapKey, Rect> {
        // A linked map keeps the depth-first traversal order; toMap returns a separate read-only
        // copy.
        val sensitiveViews = linkedMapOf<ViewMapKey, Rect>()
        collectSensitiveViews(
            rootView,
            blacklistedViews,
            whitelistedViews,
            blacklistedClasses,
            sensitiveViews
        )
        return sensitiveViews.toMap()
    }

    private fun collectSensitiveViews(
        view: ViewGroup,
        blacklistedViewsByWeakPointer: List<WeakReference<View>>,
        whitelistedViewsByWeakPointer: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>,
        sensitiveViews: MutableMap<ViewMapKey, Rect>
    ) {
        val views = arrayListOf<View>()
        for (index in 0 until view.childCount) {
            views.add(view.getChildAt(index))
        }

        // A child that fails isVisible is skipped together with its whole subtree.
        views.forEach { childView ->
            if (ViewFilter.isVisible(childView)) {
                if (ViewFilter.isSensitive(
                        childView,
                        blacklistedViewsByWeakPointer,
                        whitelistedViewsByWeakPointer,
                        blacklistedClasses
                    )
                ) {
                    // A whole-view entry uses a null index, so it cannot collide with a WebView's
                    // indexed entries.
                    sensitiveViews[ViewMapKey(childView)] = ViewBounds.boundsOf(childView)

                    // A sensitive group that clips its children already covers them with its own
                    // bounds, so its subtree is skipped; clipChildren can only be read from API
                    // 18, so on older versions, or for non-clipping groups, descendants are still
                    // searched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (childView is ViewGroup && childView.clipChildren)) {
                        return@forEach
                    }
                } else if (childView is WebView) {
                    // Each rect is keyed by its position, so pre- and after-draw rects of the same
                    // WebView pair up by index in maskFrame.
                    WebViewRects.rectsOf(childView).forEachIndexed { index, rect ->
                        sensitiveViews[ViewMapKey(childView, index)] = rect
                    }
                }

                if (childView is ViewGroup) {
                    collectSensitiveViews(
                        childView,
                        blacklistedViewsByWeakPointer,
                        whitelistedViewsByWeakPointer,
                        blacklistedClasses,
                        sensitiveViews
                    )
                }
            }
        }
    }

    fun rotateFrame(frame: Bitmap, rotation: Int): Bitmap {
        // Only 90 and 270 turn the frame, into a new bitmap with width and height swapped; 0, 180
        // and any other value return the input unchanged.
        return if (rotation == 90 || rotation == 270) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(
                frame,
                0,
                0,
                frame.width,
                frame.height,
                matrix,
                true
            )
        } else frame
    }

    /**
     * Stretches to the exact size without keeping the aspect ratio, with filtering on.
     */
    fun scaleFrame(frame: Bitmap, videoSize: ViewSize) =
        Bitmap.createScaledBitmap(frame, videoSize.width, videoSize.height, true)

    fun computeViewRootsSize(viewRoots: List<ViewRoot>): IntSize {
        // Starting at Int.MIN_VALUE lets any root replace it; an empty list returns MIN_VALUE for
        // both sides. The size runs from the origin to the farthest right and bottom edges.
        var width = Int.MIN_VALUE
        var height = Int.MIN_VALUE

        viewRoots.forEach {
            if (it.bounds().right > width) {
                width = it.bounds().right
            }
            if (it.bounds().bottom > height) {
                height = it.bounds().bottom
            }
        }

        return IntSize(width, height)
    }

    fun fitVideoSize(maxVideoSize: ViewSize, rotation: Int, viewRootsSize: IntSize): ViewSize {
        // The width/height of the frame as rotateFrame leaves it: for 90 and 270 the roots' sides
        // swap, so vRatio is always matched against the max size's width/height.
        val vRatio = when (rotation) {
            90, 270 -> viewRootsSize.height.toFloat() / viewRootsSize.width
            else -> viewRootsSize.width.toFloat() / viewRootsSize.height
        }
        val lRatio = maxVideoSize.width.toFloat() / maxVideoSize.height
        var scaledWidth = maxVideoSize.width
        var scaledHeight = maxVideoSize.height
        // If the target is wider than the content, height is kept and width shrunk, otherwise the
        // reverse. E.g. max 332x720 (0.461) and roots 1080x2400 (0.45) at rotation 0: width = 720
        // * 0.45 = 324, height 720, aligned to 320x720.
        if (lRatio > vRatio) scaledWidth = (maxVideoSize.height * vRatio).toInt()
        else scaledHeight = (maxVideoSize.width / vRatio).toInt()

        return alignVideoSize(scaledWidth, scaledHeight)
    }

    private fun alignVideoSize(initialWidth: Int, initialHeight: Int): ViewSize {
        var alignedWidth = initialWidth
        var alignedHeight = initialHeight
        // Odd sides are first made even, then floored to a multiple of 16: 333 becomes 334, minus
        // 334 % 16 = 14, giving 320.
        if (alignedWidth % 2 == 1) alignedWidth += 1
        if (alignedHeight % 2 == 1) alignedHeight += 1
        alignedWidth -= alignedWidth % 16
        alignedHeight -= alignedHeight % 16
        return ViewSize(alignedWidth, alignedHeight)
    }
}
