package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, which hosts this plug-in in a game and is not rebuilt
 * here: it holds the activity Unity owns and prints each message sent to a Unity object on one
 * line, so a run can be read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
