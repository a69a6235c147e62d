/*
 * Silent sign-in reads the email stored in private preferences and fails with SIGN_IN_REQUIRED
 * when there is none; the sign-in intent opens SignInHubActivity and carries serverClientId.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the sign-in client (not served here): the account that signed in last is kept in
 * the app's preferences, so a silent sign-in succeeds only after an interactive one, until sign-out.
 */
public class GoogleSignInClient {
    static final String PREFS = "com.google.android.gms.signin";
    static final String SIGNED_ACCOUNT = "account";
    static final String SERVER_CLIENT_ID = "serverClientId";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        String email = prefs(context).getString(SIGNED_ACCOUNT, null);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "sign-in required")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, options.serverClientId));
    }

    public Task<Void> signOut() {
        prefs(context).edit().remove(SIGNED_ACCOUNT).apply();
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class).putExtra(SERVER_CLIENT_ID, options.serverClientId);
    }
}
