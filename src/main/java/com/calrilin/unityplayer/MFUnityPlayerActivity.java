/*
 * Extends the Unity player activity so that separately packaged classes can hook into its
 * lifecycle without subclassing it. During onCreate it scans the application's manifest meta-data
 * for entries whose value is the proxy marker, and loads each entry's key as a class. After that,
 * each forwarded callback walks that list and uses reflection to call the public static method of
 * the same name and parameter types on every class. A class that lacks a given method is skipped
 * silently. An exception thrown inside a proxy method is logged as a warning and does not stop the
 * remaining proxies or the activity.
 */
package com.calrilin.unityplayer;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MFUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Compared case-insensitively against meta-data values, not keys; the key of a matching entry
     * is the class name that gets loaded.
     */
    private static final String METADATA_ACTIVITY_KEY = "MFUnityPlayerActivityProxy";

    /**
     * Filled once during onCreate and only read afterwards. Its order follows the meta-data
     * bundle's key iteration, which the code does not sort.
     */
    private List<Class<?>> m_ProxyActivities = new ArrayList<Class<?>>();

    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come first because every forwarding helper loops over the list; a
        // hook fired before this would see an empty list and call nothing.
        RegisterAllProxyActivities();
        // onPreCreate runs before super.onCreate sets up the Unity player, and onCreate runs after
        // it. Proxies get both points with the same saved-state bundle, which is null on a fresh
        // start.
        InvokeWithBundleInstance("onPreCreate", savedInstanceState);
        super.onCreate(savedInstanceState);
        InvokeWithBundleInstance("onCreate", savedInstanceState);
    }

    public void onStart() {
        super.onStart();
        Invoke("onStart");
    }

    public void onStop() {
        super.onStop();
        Invoke("onStop");
    }

    public void onPause() {
        super.onPause();
        Invoke("onPause");
    }

    public void onResume() {
        super.onResume();
        Invoke("onResume");
    }

    public void onRestart() {
        super.onRestart();
        Invoke("onRestart");
    }

    public void onDestroy() {
        super.onDestroy();
        Invoke("onDestroy");
    }

    public void onBackPressed() {
        super.onBackPressed();
        Invoke("onBackPressed");
    }

    /**
     * Proxies see the key before the activity does, but their return values are discarded; the
     * result reported to the system is always the one from super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onKeyDown", int.class, KeyEvent.class);
                m.invoke(null, keyCode, keyEvent);
            } catch (InvocationTargetException ex) {
                LogW("onKeyDown exception", ex.getCause());
            } catch (Exception e) {}
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onKeyUp", int.class, KeyEvent.class);
                m.invoke(null, keyCode, keyEvent);
            } catch (InvocationTargetException ex) {
                LogW("onKeyUp exception", ex.getCause());
            } catch (Exception e) {}
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Touch events are not forwarded to proxies.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls on this activity return the new
        // intent rather than the one it was launched with.
        setIntent(intent);
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onNewIntent", Intent.class);
                m.invoke(null, intent);
            } catch (InvocationTargetException ex) {
                LogW("onNewIntent exception", ex.getCause());
            } catch (Exception e) {}
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onActivityResult", int.class, int.class, Intent.class);
                m.invoke(null, requestCode, resultCode, data);
            } catch (InvocationTargetException ex) {
                LogW("onActivityResult exception", ex.getCause());
            } catch (Exception e) {}
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Proxies write into outState before super saves into the same bundle, so any entries they
        // add are kept with the saved state.
        InvokeWithBundleInstance("onSaveInstanceState", outState);
        super.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Restoring mirrors saving in reverse: super reads first, then the proxies read their
        // entries back.
        InvokeWithBundleInstance("onRestoreInstanceState", outState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onConfigurationChanged", Configuration.class);
                m.invoke(null, newConfig);
            } catch (InvocationTargetException ex) {
                LogW("onConfigurationChanged exception", ex.getCause());
            } catch (Exception e) {}
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onWindowFocusChanged", boolean.class);
                m.invoke(null, hasFocus);
            } catch (InvocationTargetException ex) {
                LogW("onWindowFocusChanged exception", ex.getCause());
            } catch (Exception e) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class);
                m.invoke(null, requestCode, permissions, grantResults);
            } catch (InvocationTargetException ex) {
                LogW("onRequestPermissionsResult exception", ex.getCause());
            } catch (Exception e) {}

        }
    }

    /**
     * Each matching meta-data key must be a fully qualified class name for Class.forName to
     * resolve it. An unknown name is logged and skipped, and the scan continues with the next key.
     */
    private void RegisterAllProxyActivities() {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            for (String key: metaData.keySet()) {
                Object obj = metaData.get(key);
                if (obj instanceof String && ((String)obj).equalsIgnoreCase(METADATA_ACTIVITY_KEY)) {
                    try {
                        Class<?> classObject = Class.forName(key);
                        m_ProxyActivities.add(classObject);
                        Log("Class found - " + key);
                    } catch (ClassNotFoundException e) {
                        Log("Class NOT found - " + key);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log("Register proxy activities failed, NameNotFoundException - " + e.getMessage());
        } catch (NullPointerException e) {
            Log("Register proxy activities failed, NullPointerException - " + e.getMessage());
        }
    }

    private void Invoke(String methodName)
    {
        for (Class<?> pa: m_ProxyActivities) {
            try {
                // getMethod finds only public methods with exactly this name and parameter list,
                // and invoke is given a null receiver, so only static methods run. A missing
                // method (NoSuchMethodException) or a non-static one (NullPointerException) falls
                // into the generic catch and is skipped without logging.
                Method m = pa.getMethod(methodName);
                m.invoke(null);
            } catch (InvocationTargetException ex) {
                LogW("Invoke exception in: " + methodName, ex.getCause());
            } catch (Exception e) {}
        }
    }

    private void InvokeWithBundleInstance(String methodName, Bundle bundleInstance)
    {
        for (Class<?> pa: m_ProxyActivities) {
            try {
                Method m = pa.getMethod(methodName, Bundle.class);
                m.invoke(null, bundleInstance);
            } catch (InvocationTargetException ex) {
                LogW("Invoke exception in: " + methodName, ex.getCause());
            } catch (Exception e) {}
        }
    }

    private static void Log(String message) {
        android.util.Log.i("Unity", "PLUGIN MFUnityPlayer: " + message);
    }

    /**
     * The throwable is passed to Log.w so that its stack trace is written along with the warning.
     */
    private static void LogW(String message, Throwable e) {
        android.util.Log.w("Unity", "PLUGIN MFUnityPlayer: " + message, e);
    }
}
