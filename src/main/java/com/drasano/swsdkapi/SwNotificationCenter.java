/*
 * Delivers SDK events as broadcasts that only this app receives. Each NotificationType maps to its
 * own action built from the package name. Observers register once per type with addObserver, and
 * postNotification sends an intent for that action with each userInfo entry as a string extra.
 * Broadcasts are not kept, so an observer registered after a post never sees it.
 */
package com.drasano.swsdkapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts SDK events to the observers of this app as broadcasts that stay inside the app. Each
 * userInfo entry travels as a string extra.
 */
public class SwNotificationCenter {

    /**
     * name() of each value becomes part of the action string, so renaming a value changes its
     * action. The wrapper test posts all 40 values.
     */
    public enum NotificationType {
        SdkInitSuccess,
        SdkInitFail,
        LoginInitSuccess,
        LoginInitFail,
        LoginGetUserSuccess,
        LoginGetUserFail,
        LoginNewUserSuccess,
        LoginNewUserFail,
        LoginRestoreUserSuccess,
        LoginRestoreUserFail,
        LogViPurchaseSuccess,
        LogViPurchaseFail,
        LogIapPurchaseSuccess,
        LogIapPurchaseFail,
        LogItemDeliverySuccess,
        LogItemDeliveryFail,
        LogFtueSuccess,
        LogFtueFail,
        LogTutorialCompleteSuccess,
        LogTutorialCompleteFail,
        LogLevelSuccess,
        LogLevelFail,
        SdkReceivePushMsg,
        SdkAutoFcmToken,
        SdkManualFcmToken,
        SdkManualFcmTokenFail,
        IAPHelperInitialized,
        BillingSetupFinished,
        BillingServiceDisconnected,
        FetchProductsSucceeded,
        FetchProductsFailed,
        TransactionStatePurchased,
        TransactionStateFailed,
        TransactionStateCancelled,
        TransactionStateRestored,
        ConsumeFinished,
        ConsumeFailed,
        AcknowledgePurchaseFinished,
        AcknowledgePurchaseFailed,
        StoreNotAvailable
    }

    private static String action(Context context, NotificationType type) {
        // For example, package com.drasano.survive and LogFtueFail give
        // com.drasano.survive.swsdk.LogFtueFail.
        return context.getPackageName() + ".swsdk." + type.name();
    }

    public static void addObserver(Context context, NotificationType type, BroadcastReceiver receiver) {
        // The filter holds one type's action, so a receiver that wants several types is added once
        // per type; RECEIVER_NOT_EXPORTED stops other apps' broadcasts from reaching it.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(action(context, type)), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void postNotification(Context context, NotificationType type, HashMap<String, String> userInfo) {
        Intent intent = new Intent(action(context, type));
        // Naming the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        // A null userInfo sends the broadcast with no extras at all.
        if (userInfo != null) {
            for (Map.Entry<String, String> entry : userInfo.entrySet()) {
                // Keys become extra names one to one, so a receiver reads each value with
                // getStringExtra(key).
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        context.sendBroadcast(intent);
    }
}
