/*
 * Wraps the Play Games videos client for Unity. Each public method first asks API whether it is
 * connected and returns early, or returns false, when it is not. Otherwise it builds a videos
 * client from the current Unity activity and the signed-in account. showRecordingIntent hands the
 * capture-overlay intent task to StartActivityListener with a fixed request code. The three query
 * methods block on their tasks through GetResultSync and turn a missing result into false.
 */
package com.calrilin.googleplaygames;

import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

public class Recording
{
    public static void showRecordingIntent() {
        if (!API.isConnected()) { return; }

        Task<Intent> task = Games.getVideosClient(UnityPlayer.currentActivity, API.getSignedAccount()).getCaptureOverlayIntent();
        task.addOnCompleteListener(new StartActivityListener(REQUEST_CODE_RECORDING));
    }

    public static boolean isCaptureSupported() {
        if (!API.isConnected()) { return false; }

        Boolean result = GetResultSync(Games.getVideosClient(UnityPlayer.currentActivity, API.getSignedAccount()).isCaptureSupported());
        return result != null ? result : false;
    }

    public static boolean isCapturing() {
        if (!API.isConnected()) { return false; }
        // Capture state is fetched afresh on each call, and isOverlayVisible does its own fetch,
        // so the two answers can come from different moments.
        CaptureState captureState = GetResultSync(Games.getVideosClient(UnityPlayer.currentActivity, API.getSignedAccount()).getCaptureState());
        return captureState != null ? captureState.isCapturing() : false;
    }

    public static boolean isOverlayVisible() {
        if (!API.isConnected()) { return false; }
        CaptureState captureState = GetResultSync(Games.getVideosClient(UnityPlayer.currentActivity, API.getSignedAccount()).getCaptureState());
        return captureState != null ? captureState.isOverlayVisible() : false;
    }

    /**
     * Returns the result at once when the task has already succeeded; otherwise it waits with
     * Tasks.await, and any exception, such as a failed or cancelled task, gives null.
     */
    private static <T> T GetResultSync(Task<T> task){
        if (task.isSuccessful()){
            return task.getResult();
        }
        else {
            try {
                return Tasks.await(task);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static final int REQUEST_CODE_RECORDING = 35512;
}
