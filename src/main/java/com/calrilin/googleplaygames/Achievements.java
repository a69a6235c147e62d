/*
 * Wraps the Play Games achievements client for Unity. Each call first checks API.isConnected, uses
 * the account API holds, and reports back through UnityCallbacks. load turns the achievement
 * buffer into a JSON array, and reveal, unlock, set and increment share onUpdateAchievement to
 * report success for each achievement ID. showUI starts the achievements screen, whose result
 * API.onActivityResult forwards back here.
 */
package com.calrilin.googleplaygames;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Achievements
{
    /**
     * Same value as API's Play Services request code, so a result with this code is acted on by
     * both onMainActivityResult methods.
     */
    private static final int REQUEST_CODE_UI = 26875; // hack

    //
    // Load
    //

    public static void load()
    {
        // Not being connected reports null, the same value as a failed load.
        if (!API.isConnected()) {

            UnityCallbacks.onLoadAchievements(null);
            return;
        }

        try {

            // load(false) does not force a reload of the data.
            Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
            .load(false)
            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {

                @Override
                public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
                {
                    if (!task.isSuccessful())
                        UnityCallbacks.onLoadAchievements(null);
                    else
                    {
                        // The buffer is released after the loop. Each entry becomes an object with
                        // ID, State, XP and Type, and incremental achievements also get
                        // CurrentSteps and TotalSteps.
                        AchievementBuffer buffer = task.getResult().get();
                        JSONArray result = new JSONArray();

                        for (Achievement achievement : buffer)
                        {
                            // An entry that fails is logged and skipped, so the array can hold
                            // fewer items than the buffer.
                            try {

                                JSONObject object = new JSONObject();

                                object
                                    .put("ID", achievement.getAchievementId())
                                    .put("State", achievement.getState())
                                    .put("XP", achievement.getXpValue())
                                    .put("Type", achievement.getType());

                                if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
                                    object.put("CurrentSteps", achievement.getCurrentSteps())
                                        .put("TotalSteps", achievement.getTotalSteps());

                                result.put(object);
                            }
                            catch (Exception ex) {
                                LogE("Achievements serialization exception", ex);
                            }
                        }
                        buffer.release();

                        UnityCallbacks.onLoadAchievements(result);
                    }
                }
            });

        }
        catch (Exception ex) {
            LogE("load achievement ex", ex);
            UnityCallbacks.onLoadAchievements(null);
        }
    }

    //
    // Reveal, unlock, increment & show UI
    //

    public static void reveal(String achievementID)
    {
        // Unlike the other updates, reveal reports nothing when not connected.
        if (!API.isConnected())
            return;

        Task<Void> task = Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .revealImmediate(achievementID);

        onUpdateAchievement(achievementID, task);
    }

    public static void unlock(String achievementID)
    {
        if (!API.isConnected()){
            UnityCallbacks.onUpdateAchievement(achievementID, false);
            return;
        }

        Task<Void> task = Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .unlockImmediate(achievementID);

        onUpdateAchievement(achievementID, task);
    }

    public static void set(String achievementID, int currentSteps)
    {
        // Steps must be positive; 0 or less reports failure without calling the client.
        if (!API.isConnected() || currentSteps <= 0){
            UnityCallbacks.onUpdateAchievement(achievementID, false);
            return;
        }

        // The Boolean value of the task is not read; onUpdateAchievement reports only whether the
        // task succeeded.
        Task<Boolean> task = Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .setStepsImmediate(achievementID, currentSteps);

        onUpdateAchievement(achievementID, task);
    }

    public static void increment(String achievementID, int numSteps)
    {
        // Same guard as set. Only this call is wrapped in try, so an exception thrown here also
        // reports failure.
        if (!API.isConnected() || numSteps <= 0){
            UnityCallbacks.onUpdateAchievement(achievementID, false);
            return;
        }

        try {

            Task<Boolean> task = Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                    .incrementImmediate(achievementID, numSteps);

            onUpdateAchievement(achievementID, task);
        }
        catch (Exception ex) {
            LogE("increment achievement ex", ex);
            UnityCallbacks.onUpdateAchievement(achievementID, false);
        }
    }

    public static void showUI()
    {
        // Does nothing when not connected or when the intent task fails.
        if (!API.isConnected())
            return;

        Games.getAchievementsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {

                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {

                        if (!task.isSuccessful())
                            return;

                        Intent intent = task.getResult();
                        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CODE_UI);
                    }
                });
    }

    static void onMainActivityResult(int requestCode, int resultCode, Intent result)
    {
        if (requestCode != REQUEST_CODE_UI)
            return;

        // After this intent completed - user has better to re-login to
        // make account state to be fresh and achievements get synced.

        // TODO: find some way to determine in Java level what a user hits "Log in" button?

        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED ||
            resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED)
        {
            // Unity is told of the sign-out before disconnect runs, and disconnect itself reports
            // onDisconnected only if an account and client are still stored.
            UnityCallbacks.onSignedOut();
            API.disconnect();
        }
    }

    /**
     * Reports at once when the task has already completed, otherwise when it completes. The raw
     * Task type lets Void and Boolean tasks share this path.
     */
    private static void onUpdateAchievement(final String achievementID, Task task)
    {
        if (task.isComplete())
            UnityCallbacks.onUpdateAchievement(achievementID, task.isSuccessful());
        else {

            task.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    UnityCallbacks.onUpdateAchievement(achievementID, task.isSuccessful());
                }
            });
        }
    }

    /**
     * Utilities
     */

    private static void LogE(String message, Throwable throwable)
    {
        Log.w(API.TAG, "Achievements: " + message, throwable);
    }

    private static void Log(String message)
    {
        Log.d(API.TAG, "Achievements: " + message);
    }
}
