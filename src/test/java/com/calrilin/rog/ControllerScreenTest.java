/*
 * Tests the controller screen on the device model set through ShadowBuild, with an external
 * display attached. On that model, starting the player activity relaunches it onto the external
 * display through launch options. Resume shows ControllerScreen as a dialog on display 0 whose
 * image follows the controller type or a texture from the engine. Later display changes, removals
 * and additions move or relaunch the activity, and other models get neither relaunch nor dialog.
 */
package com.calrilin.rog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrilin.twinviewresource.R;
import com.calrilin.unityplayer.MFUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerScreenTest {
    private static ImageView image() {
        // The shown image is the first child of the dialog's content view.
        ViewGroup content = ControllerScreen.getInstance().findViewById(android.R.id.content);
        return (ImageView) content.getChildAt(0);
    }

    private static int shownResource() {
        // The resource the drawable was created from tells which built-in picture is shown.
        return shadowOf(image().getDrawable()).getCreatedFromResId();
    }

    private static int shownBitmapWidth() {
        return ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth();
    }

    /**
     * A blank PNG of the given width and height 3; the width is how the tests tell textures apart.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The display id comes from the ActivityOptions bundle the activity was started with.
     */
    private static int launchDisplay(ShadowActivity.IntentForResult started) {
        return ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    @Test
    public void rogPhoneRelaunchesOnSecondDisplayAndShowsTheController() {
        ShadowBuild.setModel("ASUS_I001D");
        int external = ShadowDisplayManager.addDisplay("w640dp-h360dp", "HDMI:2");
        ActivityController<MFUnityPlayerActivity> controller = Robolectric.buildActivity(MFUnityPlayerActivity.class).create().start();
        ShadowActivity activity = shadowOf(controller.get());
        // Create and start relaunch the activity onto the external display.
        assertEquals(external, launchDisplay(activity.getNextStartedActivityForResult()));

        controller.resume();
        ControllerScreen screen = ControllerScreen.getInstance();
        assertTrue(screen.isShowing());
        // The controller dialog sits on display 0, the device's own screen, while the game goes to
        // the external one.
        assertEquals(0, screen.getDisplay().getDisplayId());
        // Before any type is set the picture is scr_other_fullres.
        assertEquals(R.drawable.scr_other_fullres, shownResource());
        assertTrue(ControllerScreenUnityPlayerActivityProxy.isTextureActive());

        ControllerScreenUnityPlayerActivityProxy.setControllerType(2);
        assertEquals(R.drawable.scr_hub_highres, shownResource());
        ControllerScreenUnityPlayerActivityProxy.setTexture(png(5), false);
        assertEquals(5, shownBitmapWidth());
        ControllerScreenUnityPlayerActivityProxy.clearTexture();
        assertEquals(R.drawable.scr_hub_highres, shownResource());
        ControllerScreenUnityPlayerActivityProxy.setControllerType(3);
        // Clearing brings back the type 2 picture, but type 3 still shows the width-5 texture, so
        // clearing keeps it.
        assertEquals(5, shownBitmapWidth());
        // These bytes are no image; the width-5 texture shown after the next resume proves they
        // did not replace it.
        ControllerScreenUnityPlayerActivityProxy.setTexture(new byte[] {1, 2, 3}, false);

        // A second start listens to the displays no more than the first.
        controller.pause().stop().restart();
        // Drops earlier starts so only those caused by the display change are counted.
        activity.clearNextStartedActivities();
        assertFalse(screen.isShowing());
        ShadowDisplayManager.changeDisplay(external, "w600dp-h360dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // The change starts the activity exactly once with FLAG_ACTIVITY_REORDER_TO_FRONT.
        assertNull(activity.getNextStartedActivity());

        // A new screen at resume takes the texture saved to disk.
        controller.resume();
        ControllerScreenUnityPlayerActivityProxy.setControllerType(3);
        assertEquals(5, shownBitmapWidth());

        ShadowDisplayManager.removeDisplay(external);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the external display hides the screen and relaunches the activity on display 0.
        assertFalse(ControllerScreen.getInstance().isShowing());
        assertEquals(0, launchDisplay(activity.getNextStartedActivityForResult()));

        int added = ShadowDisplayManager.addDisplay("w640dp-h360dp", "HDMI:2");
        shadowOf(Looper.getMainLooper()).idle();
        // A newly added display relaunches the activity onto it.
        assertEquals(added, launchDisplay(activity.getNextStartedActivityForResult()));
    }

    @Test
    public void typeThreeWithoutAnySavedTextureShowsThePlaceholder() {
        ShadowBuild.setModel("ASUS_I001D");
        ShadowDisplayManager.addDisplay("w640dp-h360dp", "HDMI:2");
        Robolectric.buildActivity(MFUnityPlayerActivity.class).setup();
        ControllerScreenUnityPlayerActivityProxy.setControllerType(3);
        // Type 3 falls back to the fake_gameplay picture when no texture has been saved.
        assertEquals(R.drawable.fake_gameplay, shownResource());
    }

    @Test
    public void otherModelsGetNoController() {
        ShadowDisplayManager.addDisplay("w640dp-h360dp", "HDMI:2");
        ActivityController<MFUnityPlayerActivity> controller = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup();
        // Without that model an external display starts nothing and shows no dialog.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
