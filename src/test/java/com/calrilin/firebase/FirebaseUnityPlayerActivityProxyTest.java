/*
 * Tests what the player activity does with a "deeplink" extra and with new intents. An http or
 * https link is opened in an ACTION_VIEW activity, while a link with another scheme becomes the
 * activity's own intent data. At create an opened web link also finishes the activity; a new
 * intent does not, and it is also passed on to MessageForwardingService.
 */
package com.calrilin.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calrilin.unityplayer.MFUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUnityPlayerActivityProxyTest {
    private static MFUnityPlayerActivity launch(String deeplink) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MFUnityPlayerActivity.class);
        if (deeplink != null) intent.putExtra("deeplink", deeplink);
        // Only create runs, so each check sees the state right after onCreate.
        return Robolectric.buildActivity(MFUnityPlayerActivity.class, intent).create().get();
    }

    @Test
    public void deeplinkAtCreate() {
        MFUnityPlayerActivity web = launch("https://calrilin.com/event");
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://calrilin.com/event"), opened.getData());
        // The web link leaves this activity, which finishes once the viewer is started.
        assertTrue(web.isFinishing());

        MFUnityPlayerActivity own = launch("shooter://battle/5");
        // A non-web scheme is kept as intent data and opens nothing.
        assertEquals(Uri.parse("shooter://battle/5"), own.getIntent().getData());
        assertNull(shadowOf(own).getNextStartedActivity());
        assertFalse(own.isFinishing());

        MFUnityPlayerActivity plain = launch(null);
        assertNull(plain.getIntent().getData());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void newIntentIsForwardedToTheMessagingService() {
        ActivityController<MFUnityPlayerActivity> controller = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup();
        Uri data = Uri.parse("shooter://inbox");
        // The intent carries both its own data and an http deeplink.
        controller.newIntent(new Intent().setData(data).putExtra("message", "hi").putExtra("deeplink", "http://calrilin.com"));

        assertEquals(Uri.parse("http://calrilin.com"), shadowOf(controller.get()).getNextStartedActivity().getData());
        // Unlike at create, the activity stays after opening the link.
        assertFalse(controller.get().isFinishing());
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent gets the RECEIVE action and keeps the original extras and data.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hi", forwarded.getStringExtra("message"));
        assertEquals(data, forwarded.getData());
    }
}
