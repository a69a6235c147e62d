/*
 * Reports the kind of network the device is on as a short label, read from the system connectivity
 * service.
 */
package sdk.internal.recorder.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.storage.files.ContextExtractorUtil

object ConnectionStatus {
    /** The active network: "wifi", "mobile", "other", or "none". */
    fun current(): String {
        val manager = ContextExtractorUtil.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, or it has no capabilities, the result is "none".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        return when {
            // Wi-Fi is tested first, so a network that has both Wi-Fi and cellular transports
            // reports "wifi".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "other"
        }
    }
}
