// Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): it holds the activity that
// hosts the game and prints each message that the plug-ins send to a GameObject.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only prints the message; Unity delivers it to the GameObject's method.
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
