/*
 * Checks, under Robolectric, that MFUnityPlayerActivity loads the classes named as meta-data keys
 * in the application's manifest and hands each lifecycle, input, intent, result and focus callback
 * to their static methods. Meta-data is written before the activity is built, and one
 * ActivityController then drives every callback. Recorder's shared list is compared with the
 * expected order, and the Unity log tag is checked for a class that cannot be found and for the
 * exception a failing hook throws.
 */
package com.calrilin.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MFUnityPlayerActivityTest {
    /** A proxy that records each hook it is given. */
    public static class Recorder {
        /**
         * Static and shared by every activity that loads Recorder, so the test clears it before
         * the activity is built.
         */
        static final List<String> calls = new ArrayList<>();
        public static void onPreCreate(Bundle b) { calls.add("preCreate"); }
        public static void onCreate(Bundle b) { calls.add("create"); }
        public static void onStart() { calls.add("start"); }
        public static void onResume() { calls.add("resume"); }
        public static void onPause() { calls.add("pause"); }
        public static void onStop() { calls.add("stop"); }
        public static void onDestroy() { calls.add("destroy"); }
        public static void onRestart() { calls.add("restart"); }
        public static void onBackPressed() { calls.add("back"); }
        public static void onSaveInstanceState(Bundle b) { calls.add("save"); }
        public static void onRestoreInstanceState(Bundle b) { calls.add("restore"); }
        /**
         * Records the key code so the expected list also checks the value passed on: KEYCODE_A
         * arrives as "keyDown 29".
         */
        public static void onKeyDown(int code, KeyEvent e) { calls.add("keyDown " + code); }
        public static void onKeyUp(int code, KeyEvent e) { calls.add("keyUp " + code); }
        public static void onNewIntent(Intent i) { calls.add("newIntent " + i.getAction()); }
        public static void onActivityResult(int request, int result, Intent data) { calls.add("result " + request); }
        public static void onRequestPermissionsResult(int request, String[] p, int[] r) { calls.add("permissions " + request); }
        public static void onConfigurationChanged(Configuration c) { calls.add("configuration"); }
        public static void onWindowFocusChanged(boolean focus) { calls.add("focus " + focus); }
    }

    /** A proxy whose hooks throw. */
    public static class Thrower {
        /**
         * The test expects the activity to catch this and log it under the Unity tag, since setup
         * and every later hook still run.
         */
        public static void onStart() { throw new IllegalStateException("proxy failed"); }
    }

    @Test
    public void registersTheManifestProxiesAndForwardsEveryCall() {
        Application app = RuntimeEnvironment.getApplication();
        // Written before buildActivity so the proxies are known by the time the first hook,
        // preCreate, is called.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(Recorder.class.getName(), "MFUnityPlayerActivityProxy");
        // This value differs from Recorder's only in case, and the logged exception shows Thrower
        // is still registered.
        metaData.putString(Thrower.class.getName(), "mfunityplayeractivityproxy");
        // A class that does not exist; the test expects a "Class NOT found" log and no failure.
        metaData.putString("com.calrilin.Missing", "MFUnityPlayerActivityProxy");
        Recorder.calls.clear();

        // setup() runs create, start, postCreate and resume, which gives the first four expected
        // entries.
        ActivityController<MFUnityPlayerActivity> controller = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup();
        MFUnityPlayerActivity activity = controller.get();
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        Intent intent = new Intent("next");
        controller.newIntent(intent);
        // The activity is expected to take the new intent as its own.
        assertSame(intent, activity.getIntent());
        Intent forResult = new Intent("x");
        activity.startActivityForResult(forResult, 3);
        // Robolectric answers the request made with code 3, so onActivityResult records "result
        // 3".
        shadowOf(activity).receiveResult(forResult, 0, null);
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.windowFocusChanged(false);
        // restart() runs onRestart and then onStart, which is why "start" appears a second time,
        // right after "restart".
        controller.pause().stop().saveInstanceState(new Bundle()).restart().restoreInstanceState(new Bundle());
        activity.onBackPressed();
        controller.destroy();

        assertEquals(Arrays.asList("preCreate", "create", "start", "resume", "keyDown 29", "keyUp 29",
                "newIntent next", "result 3", "permissions 7", "configuration", "focus false",
                "pause", "stop", "save", "restart", "start", "restore", "back", "destroy"), Recorder.calls);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.endsWith("Class NOT found - com.calrilin.Missing")));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.throwable != null && "proxy failed".equals(l.throwable.getMessage())));
    }
}
