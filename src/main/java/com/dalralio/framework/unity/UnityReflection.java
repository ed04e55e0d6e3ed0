package com.dalralio.framework.unity;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the Unity player by reflection, since no Unity jar is on the build's classpath.
 */
public class UnityReflection {
    private static final String TAG = "UnityReflection";
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    /**
     * Null when the Unity class or field is missing, or when no activity has been set.
     */
    public static Activity GetUnityActivity() {
        try {
            return (Activity) Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "no Unity player", e);
            return null;
        }
    }

    /**
     * The method is looked up on every call. Any failure, including one thrown inside Unity, is
     * only logged.
     */
    static void UnitySendMessage(String gameObject, String method, String message) {
        try {
            Method send = Class.forName(UNITY_PLAYER).getMethod("UnitySendMessage", String.class, String.class, String.class);
            send.invoke(null, gameObject, method, message);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "no Unity player", e);
        }
    }
}
