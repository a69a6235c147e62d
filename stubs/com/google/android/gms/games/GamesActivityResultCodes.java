package com.google.android.gms.games;

/** Stand-in for the result codes of Play Games' screens (not served here). */
public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
}
