/*
 * Drives the static permissions bridge with the player activity launched and "Permissions"
 * registered as the engine object. It then checks what Robolectric recorded (permission requests,
 * dialogs, started activities) and the engine messages read through EngineMessages.sent(). Each
 * request or dialog call returns an id that the later queries take and that the messages carry as
 * "Permissions.Method(id)".
 */
package com.calrilin.androidpermissions;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.calrilin.EngineMessages;
import com.calrilin.unityplayer.MFUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    /**
     * Order matters: the recorded request and getRequestedPermissions are compared element by
     * element with this array.
     */
    private static final String[] ASKED = { CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION };
    private MFUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup().get();
        // Engine messages are addressed to the object named here, which sent() expects as the
        // prefix.
        PermissionsActivity.init("Permissions");
    }

    private static boolean sent(String method, int id) {
        return EngineMessages.sent().contains("Permissions." + method + "(" + id + ")");
    }

    /**
     * Idles the main looper after the click so work posted by the button's handler runs before the
     * assertions.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksAndRequestsPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // 0 marks the granted CAMERA and 1 the RECORD_AUDIO that was never granted.
        assertArrayEquals(new int[] { 0, 1 }, PermissionsActivity.checkPermissions(0, new String[] { CAMERA, RECORD_AUDIO }));

        // Without a title and message no explanation is shown, so the system request goes out at
        // once with the returned id as its request code.
        int id = PermissionsActivity.requestPermissions(null, null, ASKED);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(id, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);
        assertFalse(PermissionsActivity.isRequestReady(id));
        // Until the result arrives the request is not ready and has no results.
        assertNull(PermissionsActivity.getGrantedResults(id));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // Traced per permission: CAMERA granted gives 0, RECORD_AUDIO denied with a rationale to
        // show gives 1, and ACCESS_FINE_LOCATION denied without one gives 2.
        activity.onRequestPermissionsResult(id, ASKED, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED });
        assertTrue(sent("OnPermissionsResult", id));
        assertTrue(PermissionsActivity.isRequestReady(id));
        assertArrayEquals(new int[] { 0, 1, 2 }, PermissionsActivity.getGrantedResults(id));
        assertArrayEquals(ASKED, PermissionsActivity.getRequestedPermissions(id));
    }

    @Test
    public void explanationComesBeforeThePrompt() {
        // With a title and message the explanation dialog comes first, and nothing is requested
        // until its neutral button is pressed.
        int id = PermissionsActivity.requestPermissions("Camera", "To take photos", new String[] { CAMERA });
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(id, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void dialogButtonsAnswerTheEngine() {
        int retry = PermissionsActivity.showRetryDialog("Retry", "Needed", "Yes", "No");
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent("OnDialogPositive", retry));
        int declined = PermissionsActivity.showSettingsDialog("Settings", "Open settings", "Open", "Later");
        // The negative button answers the engine at once, unlike the positive button of the
        // settings dialog below.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sent("OnDialogNegative", declined));

        int settings = PermissionsActivity.showSettingsDialog("Settings", "Open settings", "Open", "Later");
        // The positive button opens this app's details settings with request code 201 plus the
        // dialog id, e.g. 203 for id 2, and OnDialogPositive waits until that screen returns a
        // result.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), opened.intent.getData());
        assertEquals(201 + settings, opened.requestCode);
        assertFalse(sent("OnDialogPositive", settings));
        shadowOf(activity).receiveResult(opened.intent, 0, new Intent());
        assertTrue(sent("OnDialogPositive", settings));
    }
}
