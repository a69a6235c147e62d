/*
 * Sends plugin events to Unity through UnitySendMessage. init stores the name of the target game
 * object, and each on-method forwards one event to a fixed method name on that object with a
 * single string argument. Booleans travel as "true" or "false", and events with no payload send an
 * empty string. The achievement update picks the success or failure method name from isUnlocked
 * and passes the achievement id as the argument. init must run before any event, since until then
 * the stored target name is null.
 */
package com.calrilin.googleplaygames;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class UnityCallbacks
{
    public static void init( String callbackGameObject )
    {
        m_CallbackGameObject = callbackGameObject;
    }

    static void onConnectionResult(boolean isConnected) {
        UnityPlayer.UnitySendMessage(m_CallbackGameObject, UNITY_CALLBACK_METHOD_CONNECT, String.valueOf(isConnected));
    }

    static void onDisconnected() {
        UnityPlayer.UnitySendMessage(m_CallbackGameObject, UNITY_CALLBACK_METHOD_DISCONNECT, "");
    }

    static void onResolvePlayServicesAvailability( boolean resolved )
    {
        UnityPlayer.UnitySendMessage( m_CallbackGameObject, UNITY_CALLBACK_METHOD_RESOLVE_PLAY_SERVICES_AVAILABILITY,                                      String.valueOf( resolved ) );
    }

    static void onSignedOut()
    {
        UnityPlayer.UnitySendMessage(m_CallbackGameObject, UNITY_CALLBACK_METHOD_SIGNEDOUT, "" );
    }
    static void onLoadAchievements( JSONArray achievementsJSON )
    {
        // A null array is sent as an empty string; otherwise the whole array goes as its JSON text
        // in one message.
        UnityPlayer.UnitySendMessage(m_CallbackGameObject, UNITY_CALLBACK_LOAD_ACHIEVEMENTS, achievementsJSON != null ? achievementsJSON.toString() : "" );
    }
    
    static void onUpdateAchievement(String achievementId, boolean isUnlocked)
    {
        // The outcome is carried by which Unity method is called, not by the argument. Example:
        // ("ach1", false) calls _OnUpdateAchievementFailed with "ach1".
        UnityPlayer.UnitySendMessage(m_CallbackGameObject, isUnlocked ? UNITY_CALLBACK_UPDATE_ACHIEVEMENT_SUCCESS : UNITY_CALLBACK_UPDATE_ACHIEVEMENT_FAILED, achievementId );
    }
    
    
    // Private fields
    private static final String UNITY_CALLBACK_METHOD_RESOLVE_PLAY_SERVICES_AVAILABILITY = "_OnResolvePlayServicesAvailability";
    private static final String UNITY_CALLBACK_METHOD_SIGNEDOUT    = "_OnPlayerSignedOut";
    private static final String UNITY_CALLBACK_LOAD_ACHIEVEMENTS = "_OnLoadAchievements";
    private static final String UNITY_CALLBACK_UPDATE_ACHIEVEMENT_SUCCESS = "_OnUpdateAchievementSuccess";
    private static final String UNITY_CALLBACK_UPDATE_ACHIEVEMENT_FAILED = "_OnUpdateAchievementFailed";
    private static final String UNITY_CALLBACK_METHOD_CONNECT      = "_OnConnect";
    private static final String UNITY_CALLBACK_METHOD_DISCONNECT   = "_OnDisconnected";

    /**
     * Written only by init and read by every sender; because it is static, one target object
     * serves the whole process.
     */
    private static String       m_CallbackGameObject;
}
