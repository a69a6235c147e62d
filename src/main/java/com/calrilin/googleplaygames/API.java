/*
 * Holds the Google Play Games sign-in state used by the other classes here. connect tries a silent
 * sign-in, falls back to the interactive sign-in activity when the error is SIGN_IN_REQUIRED, and
 * then loads the current player before it marks the account connected. Three static fields carry
 * the state: m_IsConnecting blocks parallel attempts, m_SignedAccount is stored only by
 * onConnectionDone, and m_Client is reused for the sign-in intent and for sign-out. Results of the
 * activities it starts come back through onActivityResult, which forwards them to this class and
 * to Achievements. Unity learns each attempt's outcome through UnityCallbacks.onConnectionResult.
 */
package com.calrilin.googleplaygames;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class API
{
    /**
     * Log tag also used by Achievements and Google, each adding its own message prefix.
     */
    static final String TAG = "GooglePlayGames";
    /**
     * Request codes matched in onMainActivityResult to tell a sign-in result from a Play Services
     * dialog result.
     */
    private static final int REQUEST_CODE_LOGIN = 26874;
    private static final int REQUEST_RESOLVE_PLAY_SERVICES_AVAILABILITY = 26875;

    /**
     * True from the start of connect until onConnectionDone, onConnectionFailed or disconnect
     * clears it.
     */
    private static boolean m_IsConnecting;
    private static GoogleSignInAccount m_SignedAccount;
    private static GoogleSignInClient m_Client;

    static boolean isConnecting() {
        return m_IsConnecting;
    }

    static boolean isConnected() {
        // Achievements, Leaderboards and Google check this before they use getSignedAccount.
        return m_SignedAccount != null && !m_IsConnecting;
    }

    static GoogleSignInAccount getSignedAccount() {
        return m_SignedAccount;
    }

    //region Connect

    public static void connect()
    {
        // A second connect while an attempt runs only logs; the running attempt reports the
        // result.
        if (isConnecting()) {

            Log("Connecting in progress");
            return;
        }

        // Already connected: success is reported at once without touching the client.
        if (isConnected()) {

            UnityCallbacks.onConnectionResult(true);
            return;
        }

        Log("Connect started");
        m_IsConnecting = true;

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Google.create may add ID and ID-token requests from manifest metadata before the options
        // are built.
        Google.create(builder);

        m_Client = GoogleSignIn.getClient(UnityPlayer.currentActivity, builder.build());

        // silentSignIn may return a task that is already successful; that case is handled inline,
        // and any other result arrives in the listener.
        Task<GoogleSignInAccount> task = m_Client.silentSignIn();

        if (task.isSuccessful()) {

            Log("Silent sign-in success");
            onPlayerSigned(task.getResult());
        }
        else {

            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                    Log("Silent sign-in completed: " + task.isSuccessful());

                    if (task.isSuccessful())
                        onPlayerSigned(task.getResult());
                    else
                    {
                        // When the error needs an interactive sign-in, the sign-in activity is
                        // started and the attempt stays in progress until onMainActivityResult;
                        // any other error ends it as failed.
                        if (!ResolveSignInException(task.getException()))
                            onConnectionFailed();
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless both an account and a client are stored; otherwise it signs out, clears
     * the state, and informs Player and Unity.
     */
    public static void disconnect()
    {
        if (m_SignedAccount == null || m_Client == null)
            return;

        m_Client.signOut();
        m_SignedAccount = null;
        m_IsConnecting = false;

        Player.signOut();
        UnityCallbacks.onDisconnected();
    }

    /**
     * Only SUCCESS counts; any other availability code, even a resolvable one, returns false.
     */
    public static boolean isPlayServicesAvailable(){

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int playStoreAvailability = googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

        return playStoreAvailability == ConnectionResult.SUCCESS;
    }

    // Shows the Play Services error dialog when the user can resolve the problem

    public static void resolvePlayServicesAvailabilityError(){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int playStoreAvailability = googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

                // The dialog's outcome comes back with REQUEST_RESOLVE_PLAY_SERVICES_AVAILABILITY,
                // while an error the user cannot resolve reports false at once.
                if (googleApiAvailability.isUserResolvableError(playStoreAvailability)){

                    Dialog errorDialog = googleApiAvailability.getErrorDialog(UnityPlayer.currentActivity, playStoreAvailability, REQUEST_RESOLVE_PLAY_SERVICES_AVAILABILITY);
                    if (errorDialog != null) {

                        errorDialog.show();
                    }
                }
                else {

                    UnityCallbacks.onResolvePlayServicesAvailability(false);
                }
            }
        });
    }

    /**
     * Second step of every sign-in path: it loads the current Games player for the account and
     * only then treats the connection as done. A failure goes through the same SIGN_IN_REQUIRED
     * check as the silent sign-in.
     */
    static void onPlayerSigned(final GoogleSignInAccount signedAccount)
    {
        final Task<com.google.android.gms.games.Player> task = Games.getPlayersClient(UnityPlayer.currentActivity, signedAccount).getCurrentPlayer();

        if (task.isSuccessful())
            onConnectionDone(signedAccount, task.getResult());
        else
        {
            task.addOnCompleteListener(new OnCompleteListener<com.google.android.gms.games.Player>() {

                @Override
                public void onComplete(@NonNull Task<com.google.android.gms.games.Player> task) {

                    if (task.isSuccessful())
                        onConnectionDone(signedAccount, task.getResult());
                    else
                    {
                        if (!ResolveSignInException(task.getException()))
                            onConnectionFailed();
                    }
                }
            });
        }
    }

    /**
     * The only place that stores the signed account; popups are attached before Unity is told of
     * success.
     */
    static void onConnectionDone(GoogleSignInAccount signedAccount, com.google.android.gms.games.Player player)
    {
        m_SignedAccount = signedAccount;
        m_IsConnecting = false;

        SetupViewPopups(signedAccount);

        Player.signIn(player);
        UnityCallbacks.onConnectionResult(true);
    }

    /**
     * Ends an attempt as failed from any path and clears the account, so isConnected reads false.
     */
    static void onConnectionFailed()
    {
        m_IsConnecting = false;
        m_SignedAccount = null;

        Player.signOut();
        UnityCallbacks.onConnectionResult(false);
    }

    /**
     * Games popups are shown in the activity's content view, at the top and centered horizontally.
     */
    static void SetupViewPopups(GoogleSignInAccount signedAccount)
    {
        Activity mainActivity = UnityPlayer.currentActivity;
        View viewRoot = mainActivity.findViewById(android.R.id.content);

        GamesClient gamesClient = Games.getGamesClient(mainActivity, signedAccount);
        gamesClient.setViewForPopups(viewRoot);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Returns true only for an ApiException with SIGN_IN_REQUIRED, after starting m_Client's
     * sign-in intent. A null exception or any other exception returns false, and the caller then
     * fails the attempt.
     */
    static boolean ResolveSignInException(Exception exception)
    {
        Log("Sign-in error");

        if (!(exception instanceof ApiException)) {
            return false;
        }

        ApiException apiException = (ApiException) exception;
        Log("Sign-in error api exception: " + apiException.getMessage() + " " + apiException.getStatusCode());

        if (apiException.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_REQUIRED)
            return false;

        Log("Started sign-in activity");

        Intent signInIntent = m_Client.getSignInIntent();
        UnityPlayer.currentActivity.startActivityForResult(signInIntent, REQUEST_CODE_LOGIN);

        return true;
    }

    /**
     * The activity's result hook: the manifest lists this class as a proxy of the main activity.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        // Both handlers receive every result, and each one filters by its own request code.
        onMainActivityResult(requestCode, resultCode, result);
        Achievements.onMainActivityResult(requestCode, resultCode, result);
    }

    static void onMainActivityResult(int requestCode, int resultCode, Intent result)
    {
        if (requestCode == REQUEST_CODE_LOGIN)
        {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(result);

            // An intent that yields no sign-in result ends the attempt as failed.
            if (signInResult == null) {
                onConnectionFailed();
                return;
            }

            Status status = signInResult.getStatus();

            Log(String.format("On activity signIn result: %s %d",
                status.getStatusMessage(),
                status.getStatusCode()
            ));

            // A successful interactive sign-in continues through onPlayerSigned, the same as the
            // silent path.
            if (signInResult.isSuccess())
                onPlayerSigned(signInResult.getSignInAccount());
            else
                onConnectionFailed();
        }
        else if (requestCode == REQUEST_RESOLVE_PLAY_SERVICES_AVAILABILITY)
        {
            // Availability is checked again here; resultCode is not read.
            boolean isAvailable = isPlayServicesAvailable();

            UnityCallbacks.onResolvePlayServicesAvailability(isAvailable);
        }
    }

    //endregion

    /**
     * Utilities
     */

    private static void LogE(String message, Throwable throwable)
    {
        Log.w(TAG, "API: " + message, throwable);
    }

    private static void Log(String message)
    {
        Log.d(TAG, "API: " + message);
    }
}
