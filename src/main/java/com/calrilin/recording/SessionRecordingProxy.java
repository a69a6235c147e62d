package com.calrilin.recording;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import app.cache.session.RenderingSettings;
import app.core.SdkSettings;
import app.storage.files.FileUtil;
import sdk.internal.recorder.core.engine.video.metrics.FrameMetricsCollector;

/**
 * Static hooks that start the session-recording library with the activity. At creation the
 * library's files are checked, the sessions a former run left are handed to the cache handler and
 * the session is created; resume, pause, configuration changes and the end of the activity go to
 * the session, so that records are saved and the closed session is uploaded, and the resumed
 * activity's frames are measured.
 */
public class SessionRecordingProxy
{
    /**
     * Runs in this order: file check, then cached sessions, then session creation.
     * savedInstanceState is not used.
     */
    public static void onCreate(Bundle savedInstanceState) {
        FileUtil.INSTANCE.checkConsistency();
        SdkSettings.INSTANCE.cacheHandler().checkCachedSessions();
        settings().createSessionIfMissing();
    }

    /**
     * Frames are measured for the activity that is now in front.
     */
    public static void onResume() {
        FrameMetricsCollector.INSTANCE.track(UnityPlayer.currentActivity);
        settings().onActivityResumed(UnityPlayer.currentActivity);
    }

    public static void onPause() {
        settings().onActivityPaused(UnityPlayer.currentActivity);
        // Each pause saves a record; the session goes on in the next one.
        settings().saveSession(false, 0f, 0f);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        Activity activity = UnityPlayer.currentActivity;
        // The rotation passed on is a Surface.ROTATION_ constant, not degrees.
        settings().onActivityConfigChanged(activity, activity.getWindowManager().getDefaultDisplay().getRotation());
    }

    public static void onDestroy() {
        // The record is saved as final (true) before the session is closed.
        settings().saveSession(true, 0f, 0f);
        settings().closeSession("activity destroyed");
    }

    private static RenderingSettings settings() {
        return SdkSettings.INSTANCE.renderingSettings();
    }
}
