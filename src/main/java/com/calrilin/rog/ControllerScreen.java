/*
 * Presentation that fills a second display with one background image and forwards key-up and touch
 * events to the main activity. The image is either a bundled drawable or a decoded bitmap.
 * setControllerType picks which one, and setTexture and clearTexture update it, all gated by
 * isControllerShowed, which the caller sets after show(). Image changes are posted to the UI
 * thread. The last decoded texture is kept in actualTexture and saved as a PNG under the files
 * directory, so type 3 can reload it after a new screen is built. The constructor stores itself in
 * a static field that getInstance returns.
 */
package com.calrilin.rog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(26)
public class ControllerScreen extends Presentation
{
    /**
     * The proxy sets this to true after show(); while it is false, every texture and type method
     * does nothing.
     */
    public boolean isControllerShowed = false;
    public static ControllerScreen getInstance()
    {
        return instance;
    }

    /**
     * Records the display id for isTextureActive and replaces the static instance, so getInstance
     * returns the screen built most recently.
     */
    public ControllerScreen(Activity mainActivity, Display display, int theme)
    {
        super(mainActivity, display, theme);
        mMainActivity = mainActivity;
        mCurrentDisplay = display;
        displayId = mCurrentDisplay.getDisplayId();
        instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the display's real size, including the system decoration areas, so both the window
        // and the image cover the whole panel.
        DisplayMetrics outMetrics = new DisplayMetrics();
        mCurrentDisplay.getRealMetrics(outMetrics);

        Window secondScreenWindow = getWindow();
        secondScreenWindow.setLayout(outMetrics.widthPixels, outMetrics.heightPixels);

        mBackground = new ImageView(getContext());
        mBackground.setImageResource(com.calrilin.twinviewresource.R.drawable.scr_other_fullres);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(outMetrics.widthPixels, outMetrics.heightPixels);
        mBackground.setLayoutParams(params);

        this.setContentView(mBackground);

        mDecorView = secondScreenWindow.getDecorView();
        setFullScreen(mDecorView);
        // The system can bring the bars back, for example after a swipe; the listener reapplies
        // the immersive flags each time visibility changes.
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setFullScreen(mDecorView);
            }
        });
    }

    @Override
    protected void onStart(){
        // Marks the screen active so that dismiss will act, and reports window focus to the main
        // activity.
        mMainActivity.onWindowFocusChanged(true);
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background and closes this screen, rather than
        // navigating inside the game.
        mMainActivity.moveTaskToBack(true);
        this.dismiss();
    }

    @Override
    public void dismiss() {
        // The isActive flag lets repeated dismiss calls, from onBackPressed, onPause or display
        // removal, reach super.dismiss only once per start.
        if (isActive) {
            isActive = false;
            super.dismiss();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mMainActivity.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mMainActivity.onTouchEvent(event);
    }

    @Override
    public Display getDisplay() {
        return mCurrentDisplay;
    }

    /**
     * True only while the screen is shown and its display id is not negative; displayId starts at
     * -1 until the constructor reads it.
     */
    public boolean isTextureActive()
    {
        if(isControllerShowed)
            return displayId >= 0;
        else
            return false;
    }

    /**
     * Decodes the encoded image bytes into a full-colour ARGB_8888 bitmap, shows it, and saves it.
     * The bitmap replaces whatever drawable the controller type had set.
     */
    public void setTexture(byte[] bytes, boolean isRestartNeeded)
    {
        if(isControllerShowed) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeByteArray returns null for bytes it cannot decode; that null is passed to
            // setBackgroundBitmap, but the texture saved before is kept.
            actualTexture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBackgroundBitmap(actualTexture);
                }
            });
            if (actualTexture != null)
                saveTexture(actualTexture);
        }
    }

    /**
     * Reapplies the last controller type. A type 3 screen shows the kept texture again, and types
     * 1 and 2 restore their drawables; actualTexture itself is not cleared.
     */
    public void clearTexture()
    {
        if(isControllerShowed) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setControllerType(actualId);
                }
            });
        }
    }

    /**
     * Types 1 and 2 map to fixed drawables. Type 3 shows the texture, falling back first to the
     * saved file and then to a placeholder drawable. Any other value is stored but leaves the
     * image unchanged. Example: setControllerType(3) on a fresh screen with a saved PNG loads that
     * file into actualTexture and shows it.
     */
    public void setControllerType(int controllerType)
    {
        if(isControllerShowed) {
            actualId = controllerType;
            switch (controllerType) {
                case 1:
                    setBackgroundById(com.calrilin.twinviewresource.R.drawable.scr_other_fullres);
                    break;
                case 2:
                    setBackgroundById(com.calrilin.twinviewresource.R.drawable.scr_hub_highres);
                    break;
                case 3:
                    // A newly built screen has no texture in memory, so the file written by
                    // saveTexture is tried first.
                    if (actualTexture == null) {
                        actualTexture = loadTexture();
                        if(actualTexture == null)
                        {
                            setBackgroundById(com.calrilin.twinviewresource.R.drawable.fake_gameplay);
                            break;
                        }
                    }
                    setBackgroundBitmap(actualTexture);
                    break;
                default:
                    break;
            }
        }
    }

    public void setFullScreen(View decorView)
    {
        // Hides the status and navigation bars and lays content out behind them; IMMERSIVE_STICKY
        // lets a swipe show the bars only for a moment.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Views may only be changed on the UI thread; posting the change lets callers on any thread
     * use this method.
     */
    private void setBackgroundById(final int id)
    {
        mMainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mBackground.setImageResource(id);
            }
        });
    }

    private void setBackgroundBitmap(final Bitmap bitmap)
    {
        mMainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mBackground.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Writes the bitmap as a lossless PNG to the same path that loadTexture reads. Write errors
     * are only logged and do not affect the image on screen.
     */
    private void saveTexture(Bitmap texture)
    {
        try (FileOutputStream out = new FileOutputStream( mMainActivity.getFilesDir() + "texture.png")) {
            texture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or unreadable, or when decodeStream cannot decode it;
     * setControllerType treats that as having no saved texture.
     */
    private Bitmap loadTexture()
    {
        try (FileInputStream in = new FileInputStream( mMainActivity.getFilesDir() + "texture.png")) {
            return  BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isActive = true;
    private static ControllerScreen instance;
    private Display mCurrentDisplay;
    private Activity mMainActivity;
    private View mDecorView = null;
    private Bitmap actualTexture = null;
    private ImageView mBackground = null;
    /**
     * Last type passed to setControllerType, reused by clearTexture. It starts at 0, which matches
     * no case.
     */
    private int actualId;
    private int displayId = -1;
}
