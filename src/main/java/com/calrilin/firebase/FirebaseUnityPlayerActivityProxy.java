package com.calrilin.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

/**
 * Static hooks that the Unity activity forwards onCreate and onNewIntent to, for deeplinks and
 * Firebase messages.
 */
public class FirebaseUnityPlayerActivityProxy
{
    //
    // Public
    //

    public static void onCreate(Bundle savedInstanceState) {
        // On first creation an external deeplink may replace this activity, so it can be finished.
        ResolveDeeplink(UnityPlayer.currentActivity, true);
    }

    public static void onNewIntent(Intent intent) {

        final Activity activity = UnityPlayer.currentActivity;

        // It is possible that this new intent had the deeplink too
        ResolveDeeplink(activity, false);

        // This part is important for FCM broadcasts
        Intent forwardedIntent = new Intent (activity, MessageForwardingService.class);
        // Re-sending the intent with this action lets the Firebase forwarding service handle a
        // notification that opened the activity.
        forwardedIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardedIntent.putExtras(intent);
        forwardedIntent.setData(intent.getData());

        activity.startService (forwardedIntent);
    }

    //
    // Help functions
    //

    private static void ResolveDeeplink(Activity activity, boolean needFinish)
    {
        // Reads the activity's current intent; on a new intent this is the old one unless the
        // activity updated it first.
        final Bundle data = activity.getIntent().getExtras ();

        if (data == null)
            return;

        final String deeplink = data.getString ("deeplink");

        if (deeplink == null)
            return;

        // Firebase can deliver deeplinks in two ways (in case they handled by this app or another)

        if (!deeplink.startsWith("http"))
        {
            // Ugly way to make this app deeplink work
            activity.getIntent ().setData (Uri.parse (deeplink));
            // Custom-scheme links are set as the intent data so the app reads them as its own
            // deeplink.
            return;
        }

        // Start new Intent and finish this instance
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setData(Uri.parse(deeplink));

        activity.startActivity(newIntent);

        // Only finished at creation; from onNewIntent the running activity stays open.
        if (needFinish)
            activity.finish();
    }
}
