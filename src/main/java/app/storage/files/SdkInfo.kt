package app.storage.files

import android.os.Build

/**
 * The recording library's version, and the user agent it sends: the library and the device.
 */
class SdkInfo {
    fun version(): String = VERSION

    /**
     * Gives the library name and version, then the Android release, manufacturer and model in
     * parentheses.
     */
    fun userAgent(): String = "$NAME/$VERSION (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    companion object {
        private const val NAME = "SessionRecorder"
        private const val VERSION = "1.0"

        @JvmField
        val instance = SdkInfo()
    }
}
