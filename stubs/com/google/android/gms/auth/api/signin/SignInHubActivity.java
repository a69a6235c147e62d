package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the interactive sign-in screen (not served here): it signs in the device's first
 * Google account and returns it in its result, or cancels when the device has none.
 */
public class SignInHubActivity extends Activity {
    static final String EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            GoogleSignInClient.prefs(this).edit().putString(GoogleSignInClient.SIGNED_ACCOUNT, accounts[0].name).apply();
            setResult(RESULT_OK, new Intent().putExtra(EMAIL, accounts[0].name)
                    .putExtra(GoogleSignInClient.SERVER_CLIENT_ID, getIntent().getStringExtra(GoogleSignInClient.SERVER_CLIENT_ID)));
        }
        finish();
    }
}
