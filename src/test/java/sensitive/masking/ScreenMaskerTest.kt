/*
 * Tests ScreenMasker's frame helpers under Robolectric with native graphics: the video size taken
 * from the default display, which views are chosen for masking and their window rectangles,
 * drawing masks into a frame, and rotating, scaling and fitting frames. View trees are shown in a
 * real activity, and the looper is idled so layout has run before rectangles are compared with
 * getLocationInWindow offsets.
 */
package sensitive.masking

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.core.SdkSettings
import app.geometry.IntSize
import app.perf.frame.ViewSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import sdk.internal.core.base.capture.window.root.model.data.ViewRoot

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenMaskerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Adds a square child of the given size at the left and top margins and returns it so the test
     * can refer to it.
     */
    private fun <T : View> ViewGroup.add(view: T, left: Int, top: Int, size: Int) = view.also {
        addView(it, FrameLayout.LayoutParams(size, size).apply { leftMargin = left; topMargin = top })
    }

    @Test
    fun videoSizeFromTheDisplayAndItsRotation() {
        // A 400 by 600 display is expected at half of each side, while 1080 by 2400 gives 324 by
        // 720, 0.3 of each side.
        ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp")
        assertEquals(ViewSize(200, 300), ScreenMasker.computeVideoSize())
        ShadowDisplayManager.changeDisplay(0, "w1080dp-h2400dp")
        assertEquals(ViewSize(324, 720), ScreenMasker.computeVideoSize())
        ShadowDisplayManager.changeDisplay(0, "w2400dp-h1080dp")
        // A landscape display turned 90 degrees is expected to give the same portrait size as the
        // unrotated 1080 by 2400 one.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        assertEquals(ViewSize(324, 720), ScreenMasker.computeVideoSize())
    }

    @Test
    fun sensitiveViewsFollowTheIgnoredAndTrackedLists() {
        val rendering = SdkSettings.renderingSettings()
        val root = FrameLayout(context)
        val input = root.add(EditText(context), 10, 20, 30)
        val ignored = root.add(TextView(context), 50, 50, 10)
        val tracked = root.add(EditText(context), 0, 0, 10)
        root.add(TextView(context), 0, 0, 10)
        val hidden = root.add(EditText(context), 0, 0, 10).apply { visibility = View.INVISIBLE }
        // An ignored parent that clips: it is expected whole, while its EditText child is not
        // listed on its own; with clipChildren off, as in the next parent, the inner child is
        // listed too.
        val clipping = root.add(FrameLayout(context), 100, 100, 50)
        clipping.add(EditText(context), 0, 0, 10)
        val open = root.add(FrameLayout(context), 200, 0, 50).apply { clipChildren = false }
        val inner = open.add(EditText(context), 5, 5, 10)
        val web = root.add(WebView(context).apply { settings.javaScriptEnabled = true }, 300, 300, 80)
        val withoutJavaScript = root.add(WebView(context), 300, 0, 80)
        listOf(ignored, clipping, open).forEach { rendering.addIgnoredView(it) }
        listOf(tracked, web, withoutJavaScript).forEach { rendering.addTrackedView(it) }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root, ViewGroup.LayoutParams(400, 400))
        shadowOf(Looper.getMainLooper()).idle()
        val origin = IntArray(2).also { root.getLocationInWindow(it) }

        fun find() = ScreenMasker.findSensitiveViews(root, rendering.getIgnoredViews(), rendering.getTrackedViews(), rendering.getIgnoredClasses())
        val found = find()
        // Expected in tree order; the tracked EditText, the plain TextView, the hidden field and
        // both WebViews are left out before any page reports.
        assertEquals(listOf(input, ignored, clipping, open, inner), found.keys.map { it.view })
        // The EditText at 10,20 with side 30 covers 10,20 to 40,50, moved by the root's window
        // origin.
        assertEquals(Rect(10, 20, 40, 50).apply { offset(origin[0], origin[1]) }, found[ScreenMasker.ViewMapKey(input)])
        assertTrue(hidden !in found.keys.map { it.view })
        assertFalse(withoutJavaScript.settings.javaScriptEnabled)

        val bridge = shadowOf(web).getJavascriptInterface("SensitiveRects")
        // Calls the bridge as the page's script would, with each rectangle as left, top, right,
        // bottom; each is keyed by the WebView and its index and offset by the WebView's window
        // location.
        bridge.javaClass.getMethod("report", String::class.java).apply { isAccessible = true }.invoke(bridge, "[[1,2,11,12]]")
        val at = IntArray(2).also { web.getLocationInWindow(it) }
        assertEquals(Rect(1, 2, 11, 12).apply { offset(at[0], at[1]) }, find()[ScreenMasker.ViewMapKey(web, 0)])
    }

    @Test
    fun maskFrameMergesOneViewsBoundsAndDrawsTheRest() {
        val frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val moved = ScreenMasker.ViewMapKey(View(context))
        val still = ScreenMasker.ViewMapKey(View(context))
        ScreenMasker.maskColor = Color.RED
        // moved's two rectangles are merged into 0,0 to 30,30, so pixel 15,15, outside both, turns
        // red too; still is drawn alone, and 40,5 stays white.
        val masked = ScreenMasker.maskFrame(frame, mapOf(moved to Rect(0, 0, 10, 10), still to Rect(60, 60, 70, 70)), mapOf(moved to Rect(20, 20, 30, 30)))
        assertSame(frame, masked)
        assertEquals(listOf(Color.RED, Color.RED, Color.RED, Color.WHITE), listOf(masked.getPixel(5, 5), masked.getPixel(15, 15), masked.getPixel(65, 65), masked.getPixel(40, 5)))
    }

    @Test
    fun rotateScaleAndFitFrames() {
        val frame = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        // A 270 turn swaps the sides, so 100 by 50 becomes 50 by 100; a 180 turn is expected to
        // return the same bitmap.
        assertEquals(listOf(50, 100), ScreenMasker.rotateFrame(frame, 270).let { listOf(it.width, it.height) })
        assertSame(frame, ScreenMasker.rotateFrame(frame, 180))
        assertEquals(listOf(30, 20), ScreenMasker.scaleFrame(frame, ViewSize(30, 20)).let { listOf(it.width, it.height) })

        val roots = listOf(View(context).apply { layout(0, 0, 300, 100) }, View(context).apply { layout(0, 0, 100, 400) })
        // The widest root sets the width and the tallest sets the height, even when they are
        // different roots; an empty list leaves both at Int.MIN_VALUE.
        assertEquals(IntSize(300, 400), ScreenMasker.computeViewRootsSize(roots.map { ViewRoot(it) }))
        assertEquals(IntSize(Int.MIN_VALUE, Int.MIN_VALUE), ScreenMasker.computeViewRootsSize(emptyList()))

        // With rotation 90 the 400 by 1000 root is expected as a landscape 352 by 144 inside the
        // 360 by 720 box.
        assertEquals(ViewSize(352, 144), ScreenMasker.fitVideoSize(ViewSize(360, 720), 90, IntSize(400, 1000)))
        assertEquals(ViewSize(288, 720), ScreenMasker.fitVideoSize(ViewSize(360, 720), 0, IntSize(1000, 2500)))
        // A root of 301 by 720, already inside the box, is still expected as 288 wide.
        assertEquals(ViewSize(288, 720), ScreenMasker.fitVideoSize(ViewSize(360, 720), 0, IntSize(301, 720)))
    }
}
