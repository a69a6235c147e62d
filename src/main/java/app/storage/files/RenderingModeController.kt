/*
 * Resets the SDK rendering mode when a non-power user has a restricted mode set, and leaves other
 * users and modes unchanged.
 */
package app.storage.files

import app.render.Logger
import app.cache.SdkFacade
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

object RenderingModeController {
    fun applyRenderingMode(isPower: Boolean) {
        val renderingMode = SdkFacade.renderingMode()

        if (!isPower && isRestrictedMode(renderingMode)) {
            Logger.e(LogAspect.PUBLIC, "RenderingMode", "Only POWER users can change rendering mode!")
            SdkFacade.setRenderingMode(null)
        }
    }

    // Rendering modes that only power users may use
    private fun isRestrictedMode(renderingMode: String): Boolean {
        // These are exact, case-sensitive string matches, so any other value counts as
        // unrestricted.
        return renderingMode == "wireframe" || renderingMode == "blueprint" || renderingMode == "icon_blueprint"
    }
}
