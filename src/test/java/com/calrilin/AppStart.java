package com.calrilin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import recording.RecordingServer;

/**
 * The app's start (not a test): starts the recording server stand-in at the manifest's address,
 * launches the manifest's launcher activity under Robolectric, takes it through its lifecycle and
 * prints the app's log. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's log to stdout so the app's log shows on the console.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("app.core.SERVER_URL");
        // try-with-resources closes the server once the lifecycle ends, also when a step throws.
        try (RecordingServer server = RecordingServer.start(serverUrl)) {
            System.out.println("start: recording server at " + server.url());
            launch(context);
        }
    }

    /** Lets the app run for a moment: its background work ends and its answers reach the main thread. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 25 ms give about half a second per step. Each round runs due main-thread
        // tasks, and the sleep lets background threads post more.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void launch(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("start: launching " + launch.getComponent().getClassName());
        // The launcher component is cast unchecked to an Activity class. Class.forName fails if it
        // is not on the test classpath.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch);
        step("create", controller::create);
        step("start", controller::start);
        // visible() attaches the window, as a real resume would, so views get laid out.
        step("resume", () -> controller.resume().visible());
        step("pause", controller::pause);
        step("stop", controller::stop);
        step("destroy", controller::destroy);
    }

    /** Takes the activity through one step of its lifecycle, then lets the app settle. */
    private static void step(String name, Runnable action) throws InterruptedException {
        System.out.println("start: " + name);
        action.run();
        settle();
    }
}
