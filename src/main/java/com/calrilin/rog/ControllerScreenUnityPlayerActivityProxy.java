/*
 * Static glue that the Unity activity calls from its lifecycle to run the game across two
 * displays. On start, for the matching model and API level, it caches the display and window
 * managers and registers one display listener. If it finds a non-default display whose description
 * contains ":2", it relaunches the activity in a new task with launch-display options. On resume
 * it builds and shows a ControllerScreen on the first display whose description lacks that marker,
 * and on pause it dismisses it. Texture and type calls from the game are forwarded only while a
 * screen is shown. The listener relaunches the activity when displays are added or removed, and
 * brings it forward when a display changes while the game is paused.
 */
package com.calrilin.rog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class ControllerScreenUnityPlayerActivityProxy {

    /**
     * Requires API 25 (N_MR1) and the model check. recognizeDisplay must run here before onResume,
     * because showController reads the mDisplayManager that it sets.
     */
    public static void onStart()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && isRogPhone() )
        {
            recognizeDisplay();
        }
    }

    public static void onPause()
    {
        // Dismisses the screen on pause; each resume builds a fresh ControllerScreen, so the old
        // one is never shown again.
        if(isRogPhone() && mControllerScreen != null && mControllerScreen.isControllerShowed)
            mControllerScreen.dismiss();
        isPaused = true;
    }

    public static void onResume()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && isRogPhone() )
        {
            showController();
        }
        // isPaused lets the display listener tell whether a display change arrives while the game
        // is in the background.
        isPaused = false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static boolean recognizeDisplay()
    {
        Activity mainActivity = UnityPlayer.currentActivity;
        mDisplayManager = (DisplayManager) mainActivity.getSystemService(Context.DISPLAY_SERVICE);
        mWindowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);

        // One listener for every start; registering it again does not add it twice.
        mDisplayManager.registerDisplayListener(mDisplayListener, null);


        // Acts only when there are at least two displays; getDisplays is queried again on each
        // access.
        if(mDisplayManager.getDisplays() != null && mDisplayManager.getDisplays().length > 1)
        {
            for (int i = 0; i < mDisplayManager.getDisplays().length ; i++)
            {
                int defaultDisplayId = mWindowManager.getDefaultDisplay().getDisplayId();
                String displayName = mDisplayManager.getDisplays()[i].toString();
                // Looks for a display whose description contains ":2" and that is not the default
                // display; the first match wins and the method returns.
                if (displayName.contains(":2") && defaultDisplayId != mDisplayManager.getDisplays()[i].getDisplayId())
                {
                    int externalDisplayId = mDisplayManager.getDisplays()[i].getDisplayId();
                    displayId = externalDisplayId;
                    // The launch display is the found display, but when the default display id is
                    // not 0 it is overwritten with 0. Example: default id 0 and match id 2 launch
                    // on display 2; default id 1 and match id 2 launch on display 0.
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchDisplayId(externalDisplayId);
                    if(defaultDisplayId!=0) {
                        options.setLaunchDisplayId(0);
                    }

                    // Starts the activity's own component in a new task with those options. A
                    // false result means a relaunch was started; true means none was needed.
                    Intent intent = new Intent();
                    ComponentName componentName = mainActivity.getIntent().getComponent();
                    intent.setComponent(componentName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent, options.toBundle());
                    return false; // executing activity relaunch
                }
            }
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void showController()
    {
        // Picks the first display whose description lacks the marker and creates the presentation
        // there with a translucent full-screen theme. It then reapplies full-screen flags to the
        // main window, and only after that sets isControllerShowed, so forwarded calls start to
        // take effect.
        if(mDisplayManager.getDisplays() != null && mDisplayManager.getDisplays().length > 1)
        {
            for (int i = 0; i < mDisplayManager.getDisplays().length ; i++)
            {
                String displayName = mDisplayManager.getDisplays()[i].toString();
                if (!displayName.contains(":2"))
                {
                    mControllerScreen = new ControllerScreen(UnityPlayer.currentActivity, mDisplayManager.getDisplays()[i], android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    mControllerScreen.show();
                    mControllerScreen.setFullScreen(UnityPlayer.currentActivity.getWindow().getDecorView());
                    mControllerScreen.isControllerShowed = true;
                    return;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static DisplayManager.DisplayListener getDisplayListener(){
        return new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // Repeats the relaunch search of recognizeDisplay whenever a display is added. It
                // does not stop after a match, so each matching display starts the activity.
                if(mDisplayManager.getDisplays() != null && mDisplayManager.getDisplays().length > 1)
                {
                    for (int i = 0; i < mDisplayManager.getDisplays().length ; i++)
                    {
                        int defaultDisplayId = mWindowManager.getDefaultDisplay().getDisplayId();
                        String displayName = mDisplayManager.getDisplays()[i].toString();
                        if (displayName.contains(":2") && defaultDisplayId != mDisplayManager.getDisplays()[i].getDisplayId())
                        {
                            int externalDisplayId = mDisplayManager.getDisplays()[i].getDisplayId();
                            ControllerScreenUnityPlayerActivityProxy.displayId = externalDisplayId;
                            ActivityOptions options = ActivityOptions.makeBasic();
                            options.setLaunchDisplayId(externalDisplayId);
                            if(defaultDisplayId!=0) {
                                options.setLaunchDisplayId(0);
                            }

                            Intent intent = new Intent();
                            ComponentName componentName = UnityPlayer.currentActivity.getIntent().getComponent();
                            intent.setComponent(componentName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            UnityPlayer.currentActivity.startActivity(intent, options.toBundle());
                        }
                    }
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                // Only removal of the display recorded earlier matters. The screen is dismissed
                // and the activity is relaunched on display 0; setFlags replaces any existing
                // flags on the intent rather than adding to them.
                if(ControllerScreenUnityPlayerActivityProxy.displayId == displayId)
                {
                    if(mControllerScreen != null)
                        mControllerScreen.dismiss();

                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchDisplayId(0);

                    Intent intent = new Intent();
                    ComponentName componentName = UnityPlayer.currentActivity.getIntent().getComponent();
                    intent.setComponent(componentName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UnityPlayer.currentActivity.startActivity(intent, options.toBundle());
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // While paused, any display change reorders the existing activity to the front
                // instead of creating a new one.
                if(isPaused)
                {
                    Intent intent = new Intent();
                    ComponentName componentName = UnityPlayer.currentActivity.getIntent().getComponent();
                    intent.setComponent(componentName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            }
        };
    }

    /**
     * A plain substring test on Build.MODEL. Other models skip all display handling in onStart and
     * onResume, and onPause checks it too.
     */
    private static boolean isRogPhone()
    {
        if(Build.MODEL.contains("ASUS_I001D") ) {
            return true;
        }
        return false;
    }

    /**
     * Built once when the class loads, so the same listener object is registered on every start.
     */
    private static final DisplayManager.DisplayListener mDisplayListener = getDisplayListener();
    private static DisplayManager mDisplayManager;
    private static WindowManager mWindowManager;
    private static ControllerScreen mControllerScreen;
    private static boolean isPaused;

    /**
     * The forwarders below check for a shown screen, so game calls made before resume or after
     * pause do nothing, and isTextureActive then answers false.
     */
    public static void setTexture(byte[] bytes, boolean isRestartNeeded)
    {
        if(mControllerScreen != null && mControllerScreen.isControllerShowed)
            mControllerScreen.setTexture(bytes, isRestartNeeded);
    }

    public static boolean isTextureActive()
    {
        if(mControllerScreen != null && mControllerScreen.isControllerShowed)
            return mControllerScreen.isTextureActive();
        else
            return false;
    }

    public static void setControllerType(int controllerType)
    {
        if(mControllerScreen != null && mControllerScreen.isControllerShowed)
            mControllerScreen.setControllerType(controllerType);
    }

    public static void clearTexture()
    {
        if(mControllerScreen != null && mControllerScreen.isControllerShowed)
            mControllerScreen.clearTexture();
    }

    /**
     * Id of the display found by the relaunch search, which onDisplayRemoved compares against. It
     * is separate from ControllerScreen's own displayId.
     */
    private static int displayId;
}
