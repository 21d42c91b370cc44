/*
 * Plays a game session on Robolectric through the Unity wrapper, in the order a game would. It
 * starts the SDK, opens billing and lets the main looper run. Then it fetches the settings'
 * products, buys one, prints the unfinished and finished purchases, restores, and prints the
 * version name.
 */
package com.drasano.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasano.swsdkapi.SwsdkAPIUnityWrapper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: Robolectric is the device, Unity's activity starts, and the calls are
 * those the game's C# makes. Every message for Unity prints as "UnitySendMessage ...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void playTheGame() {
        // Unity's activity is created before any SDK call so that those calls have an activity to
        // work with.
        Robolectric.setupActivity(UnityPlayerActivity.class);
        SwsdkAPIUnityWrapper.setDebug(true);
        SwsdkAPIUnityWrapper.sdk_start();
        SwsdkAPIUnityWrapper.initializeIAPHelper();
        // Idling runs the billing setup work queued on the main looper, so the product fetch and
        // purchase below find the store ready.
        shadowOf(Looper.getMainLooper()).idle();
        SwsdkAPIUnityWrapper.retrieveProducts();
        SwsdkAPIUnityWrapper.purchase("survive.gems_100");
        System.out.println("getQueryTransactions: " + SwsdkAPIUnityWrapper.getQueryTransactions(true));
        SwsdkAPIUnityWrapper.restorePurchases();
        System.out.println("getVersionName: " + SwsdkAPIUnityWrapper.getVersionName());
        // A last idle flushes anything the calls above left queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
