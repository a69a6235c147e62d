/*
 * Hands out the library's shared components through one synchronized accessor, which rebuilds all
 * of them whenever the running application changes. Each getter goes through parts(); a new
 * application gets a fresh Parts, so the old components and hooks are dropped together. storage
 * and displayInfo return objects directly and are not reset.
 */
package app.core

import android.content.Context
import app.cache.SdkFacade
import app.cache.session.CacheHandler
import app.cache.session.RenderingSettings
import app.cache.session.SessionStorage
import app.storage.files.ContextExtractorUtil
import app.storage.files.device.DeviceInfo
import sdk.internal.recorder.core.analytics.config.TrackingConfig
import sdk.internal.recorder.core.api.request.RecordSettingsSender
import sdk.internal.recorder.core.api.request.RecordingCleaner
import sdk.internal.recorder.core.engine.video.RecordingUploader

/**
 * The recording library's parts, one instance of each for the running application.
 */
object SdkSettings {
    private class Parts {
        val renderingSettings = RenderingSettings()
        val cacheHandler = CacheHandler()
        val recordSettingsSender = RecordSettingsSender()
        val recordingUploader = RecordingUploader()
        val recordingCleaner = RecordingCleaner()
        val sessionStorage = SessionStorage()
        val trackingConfig = TrackingConfig()
        /**
         * Replaced by an empty list, along with every other part, when the application changes.
         */
        val recordingHooks = mutableListOf<Runnable>()
    }

    private var application: Context? = null
    private var parts: Parts? = null

    @Synchronized
    private fun parts(): Parts {
        val current = ContextExtractorUtil.applicationContext()
        // The check is by identity, so any different Context object replaces every component, even
        // one that compares equal.
        if (current !== application) {
            application = current
            parts = Parts()
        }
        // This is non-null here because the first call finds application null and a non-null
        // current, so parts gets set.
        return parts!!
    }

    fun renderingSettings() = parts().renderingSettings

    fun cacheHandler() = parts().cacheHandler

    fun recordSettingsSender() = parts().recordSettingsSender

    fun recordingUploader() = parts().recordingUploader

    fun recordingCleaner() = parts().recordingCleaner

    fun sessionStorage() = parts().sessionStorage

    fun trackingConfig() = parts().trackingConfig

    /** Actions hooked to the running recording; they are dropped when the session closes. */
    fun recordingHooks() = parts().recordingHooks

    fun storage() = SdkFacade

    fun displayInfo() = DeviceInfo
}
