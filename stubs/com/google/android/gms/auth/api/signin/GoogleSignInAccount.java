package com.google.android.gms.auth.api.signin;

import java.util.UUID;

/**
 * Stand-in for a signed-in account (not served here): its id is derived from the device account's
 * name, and it has an id token only when the options asked for one.
 */
public class GoogleSignInAccount {
    final String email;
    private final String serverClientId;

    GoogleSignInAccount(String email, String serverClientId) {
        this.email = email;
        this.serverClientId = serverClientId;
    }

    public String getId() {
        return UUID.nameUUIDFromBytes(email.getBytes()).toString();
    }

    public String getIdToken() {
        return serverClientId == null ? null : "aud=" + serverClientId + ";sub=" + getId();
    }

    /**
     * Always null here; real accounts may carry one.
     */
    public String getServerAuthCode() {
        return null;
    }
}
