/*
 * Tests the Play Games bridge classes API, Google, Achievements, Leaderboards and Recording
 * through their static methods, with the player activity launched and "GPG" registered as the
 * engine object. Connecting can start a sign-in screen for result, which finishSignIn runs as a
 * real activity and hands back to the player activity. Outcomes are read from engine messages,
 * started activities and GamesBackend. @After disconnects so a signed-in player does not carry
 * into the next test.
 */
package com.calrilin.googleplaygames;

import static com.calrilin.EngineMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calrilin.unityplayer.MFUnityPlayerActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesBackend;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup().get();
        // Callbacks go to the object named here, hence the "GPG." prefix on every expected
        // message.
        UnityCallbacks.init("GPG");
    }

    @After
    public void signOut() {
        API.disconnect();
    }

    /** The player signs in on the sign-in screen that connect started, and its result comes back. */
    private void finishSignIn() {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(26874, signIn.requestCode);
        // Creating the screen from the started intent lets it compute its own result, which is
        // passed back as if the player had finished it.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get());
        shadowOf(activity).receiveResult(signIn.intent, screen.getResultCode(), screen.getResultIntent());
    }

    private void connect(String email) {
        // Adds a Google-type account so the sign-in screen has one to pick.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(email, "com.google"));
        API.connect();
        finishSignIn();
    }

    /**
     * The enabled flag matters: a disabled package still counts as unavailable.
     */
    private void installPlayServices(boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Each started activity is taken from the queue once; null means nothing more was started.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void connectSignsInSilentlyOrThroughTheSignInScreen() {
        API.connect();
        API.connect();
        finishSignIn();
        // Two connect calls start a single screen, and with no account it answers
        // _OnConnect(false).
        assertNull(started());

        connect("ann@calrilin.com");
        // Connect while connected answers true again without a screen, and disconnect sends
        // _OnDisconnected.
        API.connect();
        API.disconnect();

        Robolectric.buildActivity(SignInHubActivity.class).create();
        // After the sign-in screen has been created once on its own, connect answers true without
        // starting any screen.
        API.connect();
        assertNull(started());
        assertEquals(Arrays.asList("GPG._OnConnect(false)", "GPG._OnConnect(true)", "GPG._OnConnect(true)",
                "GPG._OnDisconnected()", "GPG._OnConnect(true)"), sent());
    }

    @Test
    public void playServicesAvailabilityAndItsResolution() {
        assertFalse(API.isPlayServicesAvailable());
        // With Play Services missing, the resolution shows a dialog whose positive button starts
        // the store screen for result.
        API.resolvePlayServicesAvailabilityError();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult store = started();
        assertEquals(26875, store.requestCode);
        installPlayServices(true);
        // Once an enabled package is installed and the screen returns OK, the check reports
        // available and the engine gets true.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
        assertTrue(API.isPlayServicesAvailable());

        installPlayServices(false);
        // A disabled package makes the resolution answer false at once.
        API.resolvePlayServicesAvailabilityError();
        assertEquals(Arrays.asList("GPG._OnResolvePlayServicesAvailability(true)", "GPG._OnResolvePlayServicesAvailability(false)"), sent());
    }

    @Test
    public void accountValuesAndTheIdTokenFromTheServerClientId() {
        // Before connecting both values are empty strings, not null.
        assertEquals("", Google.getAccountId());
        assertEquals("", Google.getAccessToken());
        connect("bob@calrilin.com");
        assertFalse(Google.getAccountId().isEmpty());
        // Without a server client id in the app's meta-data no token or auth code is issued.
        assertNull(Google.getAccessToken());
        assertNull(Google.getServerAuthCode());
        API.disconnect();

        // Puts the server client id into the package's meta-data, after which a new connect yields
        // an access token.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(Google.SERVER_CLIENT_ID_KEY, "web-client");
        connect("bob@calrilin.com");
        assertNotNull(Google.getAccessToken());
    }

    @Test
    public void achievementsLoadAndUpdate() {
        // Arguments read against the loaded JSON: id, type, state, XP and total steps, so
        // first_blood has 10 XP and marathon 50 XP over 5 steps.
        GamesBackend.define("first_blood", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN, 10, 0);
        GamesBackend.define("marathon", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 50, 5);
        // Unlocking before connect fails and is reported as _OnUpdateAchievementFailed.
        Achievements.unlock("first_blood");
        connect("cid@calrilin.com");
        Achievements.reveal("first_blood");
        // Setting 0 fails and incrementing by -1 fails, while setting 2 and incrementing by 1
        // succeed, giving CurrentSteps 3 of 5.
        Achievements.set("marathon", 0);
        Achievements.set("marathon", 2);
        Achievements.increment("marathon", -1);
        Achievements.increment("marathon", 1);
        Achievements.unlock("unknown");
        // Loading lists both: first_blood, revealed, now has State 1 like marathon; Type is 0 for
        // standard and 1 for incremental, and only the incremental entry carries step counts.
        Achievements.load();
        assertEquals(Arrays.asList("GPG._OnUpdateAchievementFailed(first_blood)", "GPG._OnConnect(true)",
                "GPG._OnUpdateAchievementSuccess(first_blood)", "GPG._OnUpdateAchievementFailed(marathon)",
                "GPG._OnUpdateAchievementSuccess(marathon)", "GPG._OnUpdateAchievementFailed(marathon)",
                "GPG._OnUpdateAchievementSuccess(marathon)", "GPG._OnUpdateAchievementFailed(unknown)",
                "GPG._OnLoadAchievements([{\"ID\":\"first_blood\",\"State\":1,\"XP\":10,\"Type\":0},"
                        + "{\"ID\":\"marathon\",\"State\":1,\"XP\":50,\"Type\":1,\"CurrentSteps\":3,\"TotalSteps\":5}])"), sent());

        Achievements.showUI();
        ShadowActivity.IntentForResult ui = started();
        assertEquals(26875, ui.requestCode);
        // A reconnect-required result from the achievements screen signs the player out and clears
        // the account id.
        shadowOf(activity).receiveResult(ui.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(sent().containsAll(Arrays.asList("GPG._OnPlayerSignedOut()", "GPG._OnDisconnected()")));
        assertEquals("", Google.getAccountId());
    }

    @Test
    public void leaderboardsShowAndTakeScoresOnlyWhenConnected() {
        Leaderboards.showLeaderboardsIntent();
        Leaderboards.submitScore("kills", 9);
        // While disconnected neither call starts a screen or records a score.
        assertNull(started());
        connect("dan@calrilin.com");
        String player = Google.getAccountId();
        assertNull(GamesBackend.bestScore(player, "kills"));

        Leaderboards.showLeaderboardsIntent();
        ShadowActivity.IntentForResult all = started();
        assertEquals(35515, all.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());
        Leaderboards.showLeaderboardsIntent("kills");
        assertEquals("kills", started().intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        Leaderboards.submitScore("kills", 30);
        Leaderboards.submitScore("kills", 20);
        // Submitting 30 and then 20 keeps 30 as the best score.
        assertEquals(Long.valueOf(30), GamesBackend.bestScore(player, "kills"));
    }

    @Test
    public void recordingOnADeviceWithoutCapture() {
        assertFalse(Recording.isCaptureSupported() || Recording.isCapturing() || Recording.isOverlayVisible());
        connect("eve@calrilin.com");
        Recording.showRecordingIntent();
        assertNull(started());
        // Capture stays unsupported after connect, and the recording screen starts nothing.
        assertFalse(Recording.isCaptureSupported() || Recording.isCapturing() || Recording.isOverlayVisible());
    }
}
