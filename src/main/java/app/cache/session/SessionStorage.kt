/*
 * Maps session names to the session key held by SdkFacade, storing pairs in a key-value store that
 * is written back to SdkFacade after every change.
 */
package app.cache.session

import app.cache.SdkFacade
import app.storage.files.IdGenerator
import sdk.internal.recorder.core.util.store.KeyValueStore

class SessionStorage {
    private val store = SdkFacade.sessionStore() ?: KeyValueStore(null)

    /**
     * If the facade has no key yet, a new short one is generated first; the stored value is the
     * facade's key, not the argument.
     */
    fun saveSessionKey(sessionKey: String) {
        if (SdkFacade.sessionKey() == null) {
            refreshSessionId()
        }

        val storedKey = SdkFacade.sessionKey() ?: return

        store.put(sessionKey, storedKey)
        persist()
    }

    fun loadSessionKey(sessionKey: String): String? {
        return store.get(sessionKey)
    }

    fun storeVideoSession(vid: String, sessionKey: String) {
        store.putVideoSession(vid, sessionKey)
        persist()
    }

    fun removeSessionKey(sessionKey: String) {
        store.remove(sessionKey)
        persist()
    }

    fun refreshSessionId() {
        SdkFacade.setSessionKey(IdGenerator.generateShortSalt())
    }

    private fun persist() {
        SdkFacade.setSessionStore(store)
    }
}
