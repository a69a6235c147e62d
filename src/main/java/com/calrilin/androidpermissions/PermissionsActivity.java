/*
 * Bridges Android runtime permission requests and dialogs to a Unity scene through static methods
 * and UnitySendMessage callbacks. Each request or dialog takes the next id from a shared counter.
 * Permission requests and settings dialogs also store a context in s_requests under that id,
 * holding the requested permissions and, once answered, one state per permission. The host
 * activity must forward its onRequestPermissionsResult and onActivityResult calls here; answers
 * are converted, stored and announced to the game object set by init, with the id as the message
 * argument. Unity then polls isRequestReady and getGrantedResults with that id, and below Android
 * M requests are answered at once as all granted.
 */
package com.calrilin.androidpermissions;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;

public class PermissionsActivity {
    /**
     * Per-request record: results stays null until an answer arrives, then holds one STATE_ code
     * for each entry of permissions, in the same order.
     */
    private static class PermissionRequestContext {
        public String[] permissions;
        public int[] results;

        private static final int STATE_GRANTED = 0;
        private static final int STATE_DENY = 1;
        /**
         * Blocked means denied while the system would not show a rationale for that permission.
         */
        private static final int STATE_BLOCKED = 2;

        public PermissionRequestContext(String[] permissions) {
            this.permissions = permissions;
            this.results = null;
        }
    }

    private static final String MSG_DIALOG_POSITIVE = "OnDialogPositive";
    private static final String MSG_DIALOG_NEGATIVE = "OnDialogNegative";
    private static final String MSG_PERMISSIONS_RESULT = "OnPermissionsResult";

    /**
     * Settings launches use request code SETTINGS_RID_OFFSET + id so onActivityResult can separate
     * them from lower codes; for example, id 4 is sent as 205 and mapped back to 4.
     */
    private static final int SETTINGS_RID_OFFSET = 201;

    /**
     * requestPermissions, showRetryDialog and showSettingsDialog all draw from this one counter,
     * starting at 0.
     */
    private static int s_permissionsCounter;
    private static HashMap<Integer, PermissionRequestContext> s_requests = new HashMap<>();
    /**
     * Target of every UnitySendMessage call; it stays empty until init is called.
     */
    private static String m_GameObject = "";

    public static void init(String unityGO) {
        m_GameObject = unityGO;
    }

    /**
     * Returns one code per permission, in order: 0 if granted, 1 if not. It shows no UI and never
     * reports the blocked state.
     */
    public static int[] checkPermissions(int requestId, String[] permissions) {
        int[] results = new int[permissions.length];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int i = 0;
            for (String p : permissions) {
                if (UnityPlayer.currentActivity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    results[i] = 1;
                }
                else {
                    results[i] = 0;
                }
                i++;
            }
        } else {
            // on old android all permission are granted;
            Arrays.fill(results,0);
        }
        return results;
    }

    public static int requestPermissions(final String title, final String message, String[] permissions) {
        // Post-increment, so the first request gets id 0.
        int requestId = s_permissionsCounter++;
        PermissionRequestContext requestContext = new PermissionRequestContext(permissions);

        // Stored before any dialog or system prompt so the later callbacks can find the context by
        // id.
        s_requests.put(requestId, requestContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a message, a rationale dialog is shown first and its OK button starts the
            // system request; a null message goes straight to the system prompt.
            if (message != null) {
                showMessageDialog(requestId, title, message);
            } else {
                requestPermissions(requestId);
            }
        } else {
            // Answers synchronously, so the results are stored before the id is returned.
            grantAllPermissions(requestId); // fake request
        }
        return requestId;
    }

    public static int showRetryDialog(final String title, final String msg, final String positiveBtnMsg, final String negativeBtnMsg) {

        // Takes an id but stores no context in s_requests, so the id only tells Unity which dialog
        // a button message came from.
        final int requestId = s_permissionsCounter;
        s_permissionsCounter = s_permissionsCounter + 1;

        // run dialog on UI thread

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

                dlgBuilder.setMessage(msg);
                dlgBuilder.setTitle(title);
                // Non-cancelable, so the dialog closes only through one of its two buttons, each
                // of which sends a message.
                dlgBuilder.setCancelable(false);

                dlgBuilder.setPositiveButton(positiveBtnMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_POSITIVE, String.valueOf(requestId));
                    }
                });
                dlgBuilder.setNegativeButton(negativeBtnMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_NEGATIVE, String.valueOf(requestId));
                    }
                });
                dlgBuilder.show();
            }
        }
        );


        return requestId;
    }

    public static int showSettingsDialog(final String title, final String msg, final String positiveBtnMsg, final String negativeBtnMsg) {
        final int requestId = s_permissionsCounter;
        s_permissionsCounter = s_permissionsCounter + 1;
        // Registered so that onActivityResult knows the settings screen's result.
        s_requests.put(requestId, new PermissionRequestContext(new String[0]));

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

                dlgBuilder.setMessage(msg);
                dlgBuilder.setTitle(title);
                dlgBuilder.setCancelable(false);
                dlgBuilder.setPositiveButton(positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent appSettingsIntent = new Intent();
                        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        appSettingsIntent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                        // Opens this app's system settings page. Returning from it reaches
                        // onActivityResult with the offset code, and only that return sends
                        // OnDialogPositive; pressing the button itself sends nothing.
                        UnityPlayer.currentActivity.startActivityForResult(appSettingsIntent, SETTINGS_RID_OFFSET + requestId);
                    }
                });
                dlgBuilder.setNegativeButton(negativeBtnMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_NEGATIVE, String.valueOf(requestId));
                    }
                });
                dlgBuilder.show();
            }
        });
        return requestId;
    }

    private static void showMessageDialog(final int requestId, final String title, final String msg) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Rationale dialog whose only button starts the system request for the stored id.
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

                dlgBuilder.setMessage(msg);
                dlgBuilder.setTitle(title);
                dlgBuilder.setCancelable(false);
                dlgBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(requestId);
                    }
                });
                dlgBuilder.show();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissions(int requestId) {

        // The id must already be in s_requests.
        PermissionRequestContext reqContext = s_requests.get(requestId);
        // Clears any earlier answer so polling reports not ready until the system responds.
        reqContext.results = null;
        // The id doubles as the request code, so the activity's permission callback carries it
        // back to onRequestPermissionsResult.
        UnityPlayer.currentActivity.requestPermissions(reqContext.permissions, requestId);
    }

    private static void grantAllPermissions(int requestId) {
        PermissionRequestContext reqContext = s_requests.get(requestId);
        int[] res = new int[reqContext.permissions.length];
        // Zero equals PackageManager.PERMISSION_GRANTED, so the shared result path marks every
        // permission STATE_GRANTED without asking for a rationale.
        Arrays.fill(res,0);
        onRequestPermissionsResult(requestId, reqContext.permissions, res);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestContext reqContext = s_requests.get(requestCode);

        int[] res = new int[reqContext.permissions.length];
        // Entries not covered by grantResults stay STATE_DENY, so an empty grantResults marks
        // every requested permission denied.
        Arrays.fill(res, PermissionRequestContext.STATE_DENY);

        // Maps by index, matching the order of the stored permissions. Example: grants [0, -1]
        // give [0, 1] if a rationale would be shown for the second permission, and [0, 2] if not.
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                res[i] = PermissionRequestContext.STATE_GRANTED;
            } else {
                // denied or blocked
                if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissions[i])) {
                    res[i] = PermissionRequestContext.STATE_DENY;
                } else {
                    res[i] = PermissionRequestContext.STATE_BLOCKED;
                }
            }
        }
        // Stored before the message is sent, so Unity sees results as soon as it reacts.
        reqContext.results = res;

        UnityPlayer.UnitySendMessage(m_GameObject, MSG_PERMISSIONS_RESULT, String.valueOf(requestCode));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lower codes belong to other activity results and are ignored.
        if (requestCode < SETTINGS_RID_OFFSET) return;

        int rid = requestCode - SETTINGS_RID_OFFSET;

        // check rid:
        if (!s_requests.containsKey(rid)) return;

        // process answer:
        UnityPlayer.UnitySendMessage(m_GameObject, MSG_DIALOG_POSITIVE, String.valueOf(rid));
    }

    /**
     * The id must be registered in s_requests. The method returns true once an answer is stored.
     */
    public static boolean isRequestReady(int rid) {

        PermissionRequestContext reqContext = s_requests.get(rid);

        return reqContext.results != null;
    }

    public static int[] getGrantedResults(int rid) {
        // Returns null while the request is still pending.
        if (!isRequestReady(rid)) return null;

        PermissionRequestContext reqContext = s_requests.get(rid);
        // Returns the stored array itself, one STATE_ code per requested permission.
        return reqContext.results;
    }

    public static String[] getRequestedPermissions(int rid) {
        PermissionRequestContext reqContext = s_requests.get(rid);
        // Returns the array given to requestPermissions, or an empty array for settings-dialog
        // ids.
        return reqContext.permissions;
    }
}
