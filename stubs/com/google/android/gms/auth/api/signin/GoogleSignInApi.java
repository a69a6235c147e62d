/*
 * Turns the sign-in screen's result into an account or a cancelled status.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/** Stand-in for the sign-in API (not served here): reads the sign-in screen's result. */
public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String email = data.getStringExtra(SignInHubActivity.EMAIL);
        if (email == null) {
            return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled"), null);
        }
        return new GoogleSignInResult(new Status(0, null),
                new GoogleSignInAccount(email, data.getStringExtra(GoogleSignInClient.SERVER_CLIENT_ID)));
    }
}
