package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/** Stand-in for the sign-in entry point (not served here). */
public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}
