/*
 * Opens the Play Games leaderboard screens and submits scores for the account API holds, and does
 * nothing when API reports no connection.
 */
package com.calrilin.googleplaygames;

import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

public class Leaderboards
{
    private static final int REQUEST_CODE_LEADERBOARDS = 35515;

    public static void showLeaderboardsIntent()
    {
        if (!API.isConnected())
            return;

        // The intent task is passed to a StartActivityListener that carries
        // REQUEST_CODE_LEADERBOARDS.
        Games.getLeaderboardsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .getAllLeaderboardsIntent()
                .addOnCompleteListener(new StartActivityListener(REQUEST_CODE_LEADERBOARDS));
    }

    public static void showLeaderboardsIntent(String leaderboardID)
    {
        if (!API.isConnected())
            return;

        Games.getLeaderboardsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .getLeaderboardIntent(leaderboardID)
                .addOnCompleteListener(new StartActivityListener(REQUEST_CODE_LEADERBOARDS));
    }

    public static void submitScore(String leaderboardID, long score)
    {
        if (!API.isConnected())
            return;

        // Nothing about this submission is reported back to Unity.
        Games.getLeaderboardsClient(UnityPlayer.currentActivity, API.getSignedAccount())
                .submitScore(leaderboardID, score);
    }
}
