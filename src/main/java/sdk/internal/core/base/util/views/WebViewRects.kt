package sdk.internal.core.base.util.views

import android.annotation.SuppressLint
import android.graphics.Rect
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.storage.files.ViewBounds
import org.json.JSONArray
import java.util.WeakHashMap

/**
 * The sensitive parts of a page in a WebView: its inputs and the elements marked "sensitive", as
 * the page reports them. The first call for a WebView adds the bridge that the page reports
 * through and runs the script that reports; until the page answers, no part is known. The app's
 * settings stay as they are: a WebView without JavaScript reports no parts.
 */
object WebViewRects {
    private const val BRIDGE = "SensitiveRects"
    private const val SCRIPT = "$BRIDGE.report(JSON.stringify(Array.from(document.querySelectorAll('input, textarea, .sensitive'))" +
        ".map(function (e) { var r = e.getBoundingClientRect(); return [r.left, r.top, r.right, r.bottom]; })))"
    /**
     * Weak keys let a WebView that is no longer used be collected without being removed here.
     */
    private val reported = WeakHashMap<WebView, List<Rect>>()

    /** The parts in the window, in pixels. */
    @SuppressLint("JavascriptInterface")
    fun rectsOf(webView: WebView): List<Rect> = synchronized(reported) {
        // Checked on every call, so no bridge is ever added to a WebView without JavaScript.
        if (!webView.settings.javaScriptEnabled) return emptyList()
        // An empty list is stored first, so later calls neither add the bridge nor run the script
        // again while the page has not answered.
        reported[webView] ?: emptyList<Rect>().also {
            reported[webView] = it
            webView.addJavascriptInterface(Bridge(webView), BRIDGE)
            webView.evaluateJavascript(SCRIPT, null)
        }
    }

    private class Bridge(private val webView: WebView) {
        /** The page's parts, as [left, top, right, bottom] in CSS pixels of the view. */
        @JavascriptInterface
        fun report(json: String) {
            // CSS pixels times density give view pixels, e.g. 10 at density 2.5 gives 25.
            val scale = webView.resources.displayMetrics.density
            val origin = ViewBounds.boundsOf(webView)
            val parts = JSONArray(json)
            val rects = (0 until parts.length()).map { i ->
                val part = parts.getJSONArray(i)
                Rect(
                    origin.left + (part.getDouble(0) * scale).toInt(), origin.top + (part.getDouble(1) * scale).toInt(),
                    origin.left + (part.getDouble(2) * scale).toInt(), origin.top + (part.getDouble(3) * scale).toInt()
                )
            }
            // Bridge calls come on a thread other than the main one, so writes share the lock with
            // rectsOf.
            synchronized(reported) { reported[webView] = rects }
        }
    }
}
