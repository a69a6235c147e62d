/*
 * Adds ID and ID-token requests to the sign-in options when the manifest metadata holds a server
 * client ID. It also exposes the signed account's ID, ID token and server auth code, each an empty
 * string when API reports no connection.
 */
package com.calrilin.googleplaygames;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.unity3d.player.UnityPlayer;

public class Google
{
    static final String TAG = "Google";
    /**
     * The key is this package's name plus ".SERVER_CLIENT_ID", here
     * com.calrilin.googleplaygames.SERVER_CLIENT_ID.
     */
    static final String SERVER_CLIENT_ID_KEY = Google.class.getPackage().getName() + ".SERVER_CLIENT_ID";

    /**
     * Missing package info or missing metadata leaves the builder unchanged.
     */
    static void create(GoogleSignInOptions.Builder builder)
    {
        Bundle data = null;

        try {

            Context context = UnityPlayer.currentActivity;
            PackageManager pm = context.getPackageManager();

            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data = applicationInfo.metaData;
        }
        catch (PackageManager.NameNotFoundException ex) {}

        if (data == null)
            return;

        String serverClientID = data.getString(SERVER_CLIENT_ID_KEY);

        if (serverClientID != null) {
            // TODO: Do we always need ID Token or not
            Log("Init with google sign-in options");
            builder.requestId().requestIdToken(serverClientID);
        }
    }

    //region Extract Google things

    public static String getAccountId()
    {
        return !API.isConnected() ? "" : API.getSignedAccount().getId();
    }

    public static String getAccessToken()
    {
        // The ID token is requested only when create found a server client ID in the metadata.
        return !API.isConnected() ? "" : API.getSignedAccount().getIdToken();
    }

    public static String getServerAuthCode()
    {
        return !API.isConnected() ? "" : API.getSignedAccount().getServerAuthCode();
    }

    //endregion

    /**
     * Utilities
     */

    private static void Log(String message)
    {
        Log.d(API.TAG, "GOOGLE: " + message);
    }
}
