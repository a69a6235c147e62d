package sdk.internal.recorder.core.analytics.config

import app.cache.SdkFacade
import app.render.Logger
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject

/**
 * Which events the session keeps, by the event tracking mode in SdkFacade.
 */
class TrackingConfig {
    /**
     * Read from the preferences on every call, so a new mode applies at once. For example, with
     * IGNORE_RAGE_CLICKS stored, isAllowed returns false for both IGNORE_RAGE_CLICKS and
     * FULL_TRACKING.
     */
    private fun mode() = EventTrackingMode.resolve(SdkFacade.eventTrackingMode())

    /**
     * FULL_TRACKING asks for events kept only under full tracking; another mode asks for a kind of
     * events, kept unless the current mode ignores that kind.
     */
    fun isAllowed(mode: EventTrackingMode): Boolean =
        if (mode == EventTrackingMode.FULL_TRACKING) mode() == mode else mode() != mode

    /** The settings a record was taken under. */
    fun getSessionSettings(): JSONObject =
        JSONObject().put("eventTrackingMode", mode().name).put("renderingMode", SdkFacade.renderingMode())

    fun onSessionClose(reason: String) {
        Logger.i(LogAspect.PRIVATE, "TrackingConfig", "Session closed: reason=[$reason]")
    }
}
