package com.smartlook.sdk.smartlook.integration

/**
 * Implemented by the library's caller, which hands it in: told the URLs of the recorded session and
 * of its visitor once the server has given them.
 */
interface IntegrationListener {
    fun onSessionReady(sessionUrl: String)
    fun onVisitorReady(visitorUrl: String)
}
