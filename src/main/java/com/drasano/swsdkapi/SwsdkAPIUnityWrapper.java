/*
 * Bridges a Unity game and the SwsdkAPI layer on Android in both directions. Unity calls the
 * static methods here, and each one logs through SwsdkAPI.debugLog, then forwards to the matching
 * SwsdkAPI call; some are first posted to the activity's UI thread. The return path starts in
 * sdk_start. It creates the single wrapper, subscribes one BroadcastReceiver per
 * SwNotificationCenter notification type, and then starts the SDK. Each receiver turns its intent
 * extras into a string, often JSON, and passes it to UnitySendMessage for the game object named
 * SwsdkAPI. Every path reads UnityPlayer.currentActivity, so it must be set whenever these methods
 * run.
 */
package com.drasano.swsdkapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance holds only the receiver fields and the fixed target name. Its purpose is to give
 * those receivers an owner that registerCallback can hand to SwNotificationCenter; every other
 * entry point is static.
 */
public class SwsdkAPIUnityWrapper {
    /**
     * Every UnitySendMessage call in this class targets a Unity GameObject with exactly this name.
     * That object needs a method for each second argument used below (sdkInitFail,
     * onConsumeFinished and so on), or the message reaches no handler.
     */
    private final String gameObjectName = "SwsdkAPI";
    /**
     * Set by getInstance on its first call and never reset to null. sdk_start reads it right after
     * calling getInstance, so it is non-null at that point.
     */
    private static SwsdkAPIUnityWrapper s_instance = null;

    //for Google Play product info result [json array]
    public static String GOOGLEPLAY_FETCH_PRODUCTS_SUCCESSFUL_PARMS = "productsJson";
    //for Google Play transaction info result [json array]
    public static String GOOGLEPLAY_TRANSACTION_STATE_PURCHASED_PARMS = "purchasesJson";
    //for Google Play transaction info result [json array]
    public static String GOOGLEPLAY_TRANSACTION_STATE_RESTORED_PARMS = "purchasesJson";
    //for Google Play Acknowledge result [json]
    public static String GOOGLEPLAY_ACKNOWLEDGE_SUCCESSFUL_PARMS = "consumeListenerJson";
    //for Google Play error code [String]
    public static String GOOGLEPLAY_ERROR_CODE_PARMS = "errorCode";
    //for Google Play Consume [json]
    public static String GOOGLEPLAY_COMSUME_SUCCESSFUL_PARMS = "consumeListenerJson";
    //for Google Play billing service status [String]
    public static String GOOGLEPLAY_BILLING_SERVICE_STATUS_PARMS = "ok";


    /**
     * Creates the wrapper lazily on the first call and returns that same object afterwards.
     * Constructing it runs the field initializers, so every receiver field below exists before
     * registerCallback passes it on.
     */
    public static SwsdkAPIUnityWrapper getInstance() {
        if (s_instance == null) {
            s_instance = new SwsdkAPIUnityWrapper();
        }

        return s_instance;
    }

    /**
     * Writes the static SwsdkAPI.isDebug field directly, so the new value applies to every later
     * SwsdkAPI call in the process. The log call comes before the assignment.
     */
    public static void setDebug(boolean isDebug)
    {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:setDebug");
        SwsdkAPI.isDebug = isDebug;
    }

    /**
     * Entry point Unity calls to bring the SDK up. The order matters. The wrapper must exist
     * before registerCallback is invoked on s_instance, and the receivers are in place before
     * SwsdkAPI.sdk_start runs, so an init result posted during the start already has an observer.
     */
    public static void sdk_start()
    {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:sdk_start");
        // The return value is ignored because the call is made only to set s_instance, which the
        // next line dereferences.
        getInstance();
        // registerCallback has no guard of its own, so calling sdk_start a second time makes every
        // addObserver call again.
        s_instance.registerCallback();
        // The SDK is given the current Unity activity itself, whereas the receivers were
        // registered with that activity's application context.
        SwsdkAPI.sdk_start(UnityPlayer.currentActivity);
    }

    /**
     * Pairs every receiver field declared below with one notification type, one addObserver call
     * per pair. Each registration uses the application context taken from
     * UnityPlayer.currentActivity. The pairs are grouped by feature: init and login, analytics
     * logs, push and token, then store and billing. Adding a new callback means adding a receiver
     * field, a line here, and a matching method on the Unity object.
     */
    public void registerCallback()
    {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:registerCallback");

        // SDK init results. The failure receiver sends a code/message JSON object, and the success
        // receiver sends an empty string.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkInitSuccess, onSdkInitSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkInitFail, onSdkInitFail);

        // Login flow results (init, get user, new user, restore user). All follow the same
        // empty-string-on-success, code/message-on-failure pattern.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginInitSuccess, onLoginInitSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginInitFail, onLoginInitFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginGetUserSuccess, onLoginGetUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginGetUserFail, onLoginGetUserFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginNewUserSuccess, onLoginNewUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginNewUserFail, onLoginNewUserFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginRestoreUserSuccess, onLoginRestoreUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginRestoreUserFail, onLoginRestoreUserFail);

        // Analytics log results for VI purchase, IAP purchase, item delivery, FTUE, tutorial
        // completion and level. Each pair uses the same success/fail payload shapes as the login
        // receivers.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogViPurchaseFail, onLogViPurchaseFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogViPurchaseSuccess, onLogViPurchaseSuccess);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogIapPurchaseSuccess, onLogIapPurchaseSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogIapPurchaseFail, onLogIapPurchaseFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogItemDeliverySuccess, onLogItemDeliverySuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogItemDeliveryFail, onLogItemDeliveryFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogFtueFail, onLogFtueFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogFtueSuccess, onLogFtueSuccess);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogTutorialCompleteFail, onLogTutorialCompleteFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogTutorialCompleteSuccess, onLogTutorialCompleteSuccess);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogLevelSuccess, onLogLevelSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogLevelFail, onLogLevelFail);

        // Push and FCM token notifications. Unlike the others, these forward a single raw string
        // extra, or an empty string, instead of a JSON object.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkReceivePushMsg, onReceivePush);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkAutoFcmToken, onAutoFcmTokenSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkManualFcmToken, onManualFcmTokenSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkManualFcmTokenFail, onManualFcmTokenFail);


        // Store and billing notifications. Each of these receivers puts a platform field, read
        // from the intent's platform extra, into its JSON. The exception is the parsing receivers
        // when their payload fails to parse.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.IAPHelperInitialized, onIAPHelperInitialized);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.BillingSetupFinished, onBillingSetupFinished);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.BillingServiceDisconnected, onBillingServiceDisconnected);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.FetchProductsSucceeded, onFetchProductsSucceeded);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.FetchProductsFailed, onFetchProductsFailed);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.TransactionStatePurchased, onTransactionStatePurchased);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.TransactionStateFailed, onTransactionStateFailed);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.TransactionStateCancelled, onTransactionStateCancelled);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.TransactionStateRestored, onTransactionStateRestored);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.ConsumeFinished, onConsumeFinished);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.ConsumeFailed, onConsumeFailed);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.AcknowledgePurchaseFinished, onAcknowledgePurchaseFinished);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.AcknowledgePurchaseFailed, onAcknowledgePurchaseFailed);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.StoreNotAvailable, onStoreNotAvailable);
    }

    /**
     * Success notifications carry no data. Unity receives an empty string as the message argument,
     * so the handler learns only which method was called.
     */
    private BroadcastReceiver onSdkInitSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onSdkInitSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "sdkInitSuccess", "");
        }
    };

    /**
     * The code extra is concatenated through its toString() without quotes, so a numeric code
     * lands as a JSON number. For example, code 3 with message Timed out yields {
     * "code":3,"message":"Timed out"}. getExtras() is called directly, so an intent carrying no
     * extras would make it return null and the receiver throw NullPointerException.
     */
    private BroadcastReceiver onSdkInitFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onSdkInitFail");
            // Failure payloads have the shape { "code":..., "message":"..." }, built from the intent
            // extras of the same names; the message text is quoted and escaped as a JSON string.
            // Every login, init and log failure receiver below uses this same shape.
            UnityPlayer.UnitySendMessage(gameObjectName, "sdkInitFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Empty-string success message, delivered to Unity's loginInitSuccess method.
     */
    private BroadcastReceiver onLoginInitSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginInitSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginInitSuccess", "");
        }
    };

    /**
     * Sends the same code/message object as onSdkInitFail, to Unity's loginInitFail method.
     */
    private BroadcastReceiver onLoginInitFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginInitFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginInitFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Empty-string success message, delivered to loginGetUserSuccess.
     */
    private BroadcastReceiver onLoginGetUserSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginGetUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginGetUserSuccess", "");
        }
    };

    /**
     * Sends the code/message object to loginGetUserFail; the message is escaped with
     * JSONObject.quote, so quotes or newlines in it keep the JSON valid.
     */
    private BroadcastReceiver onLoginGetUserFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginGetUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginGetUserFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Empty-string success message, delivered to loginNewUserSuccess.
     */
    private BroadcastReceiver onLoginNewUserSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginNewUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginNewUserSuccess", "");
        }
    };

    /**
     * Sends the code/message object to loginNewUserFail.
     */
    private BroadcastReceiver onLoginNewUserFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginNewUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginNewUserFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Empty-string success message, delivered to loginRestoreUserSuccess.
     */
    private BroadcastReceiver onLoginRestoreUserSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginRestoreUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginRestoreUserSuccess", "");
        }
    };

    /**
     * Sends the code/message object to loginRestoreUserFail.
     */
    private BroadcastReceiver onLoginRestoreUserFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginRestoreUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "loginRestoreUserFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * The log receivers from here to onLogViPurchaseFail forward only the outcome of a log call.
     * Success sends an empty string, and failure sends the code/message object. None of them adds
     * a platform field.
     */
    private BroadcastReceiver onLogFtueSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogFtueSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logFtueSuccess", "");
        }
    };

    /**
     * The Unity method name is the receiver field's name without its on prefix, with a lowercase
     * first letter: logFtueFail.
     */
    private BroadcastReceiver onLogFtueFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogFtueFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logFtueFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Success for the tutorial-complete log, sent as an empty string to
     * logTutorialCompleteSuccess.
     */
    private BroadcastReceiver onLogTutorialCompleteSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogTutorialCompleteSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logTutorialCompleteSuccess", "");
        }
    };

    private BroadcastReceiver onLogTutorialCompleteFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogTutorialCompleteFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logTutorialCompleteFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Success for the level log, sent to logLevelSuccess with no payload.
     */
    private BroadcastReceiver onLogLevelSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogLevelSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logLevelSuccess", "");
        }
    };

    private BroadcastReceiver onLogLevelFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogLevelFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logLevelFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Success for the IAP purchase log. It carries no purchase details; those travel through
     * onTransactionStatePurchased instead.
     */
    private BroadcastReceiver onLogIapPurchaseSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogIapPurchaseSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logIapPurchaseSuccess", "");
        }
    };

    private BroadcastReceiver onLogIapPurchaseFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogIapPurchaseFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logIapPurchaseFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Success for the item delivery log, sent to logItemDeliverySuccess.
     */
    private BroadcastReceiver onLogItemDeliverySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogItemDeliverySuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logItemDeliverySuccess", "");
        }
    };

    private BroadcastReceiver onLogItemDeliveryFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogItemDeliveryFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logItemDeliveryFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Success for the VI purchase log, sent to logViPurchaseSuccess.
     */
    private BroadcastReceiver onLogViPurchaseSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogViPurchaseSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "logViPurchaseSuccess", "");
        }
    };

    private BroadcastReceiver onLogViPurchaseFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogViPurchaseFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "logViPurchaseFail", "{ \"code\":"+intent.getExtras().get("code")+",\"message\":"+JSONObject.quote(intent.getExtras().getString("message"))+"}");
        }
    };

    /**
     * Forwards the token from the SwfcmToken extra as a plain string. The cast throws
     * ClassCastException if that extra holds another type. Automatic and manual token arrivals go
     * to different Unity methods, onAutoFcmToken and onManualFcmToken, so the game can tell them
     * apart.
     */
    private BroadcastReceiver onAutoFcmTokenSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onAutoFcmTokenSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "onAutoFcmToken", ((String)intent.getExtras().get("SwfcmToken")) );
        }
    };

    /**
     * Reads the same SwfcmToken extra as the automatic case; only the Unity method name differs.
     */
    private BroadcastReceiver onManualFcmTokenSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onManualFcmTokenSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName, "onManualFcmToken", ((String)intent.getExtras().get("SwfcmToken")) );
        }
    };

    /**
     * The failure carries no error detail; Unity receives only an empty string on
     * onManualFcmTokenFail.
     */
    private BroadcastReceiver onManualFcmTokenFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onManualFcmTokenFail");
            UnityPlayer.UnitySendMessage(gameObjectName, "onManualFcmTokenFail", "" );
        }
    };

    /**
     * The push payload must be a String extra under SwPush; any other type fails the cast with
     * ClassCastException.
     */
    private BroadcastReceiver onReceivePush = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onReceivePush");
            // Forwards the SwPush extra as it is.
            UnityPlayer.UnitySendMessage(gameObjectName, "onReceivePush", ((String)intent.getExtras().get("SwPush")) );
        }
    };

    /**
     * Builds {"platform":...} from a map, so JSONObject handles the escaping of the platform
     * string.
     */
    private BroadcastReceiver onIAPHelperInitialized = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onIAPHelperInitialized");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put("platform", intent.getStringExtra("platform"));
            String jsonString = new JSONObject(jsonMapObject).toString();

            UnityPlayer.UnitySendMessage(gameObjectName, "onIAPHelperInitialized", jsonString);
        }
    };

    /**
     * The status is read from the intent under the value of
     * GOOGLEPLAY_BILLING_SERVICE_STATUS_PARMS and written under that same key. Unity therefore
     * receives an object with two keys, ok and platform, each holding the string extra of the same
     * name.
     */
    private BroadcastReceiver onBillingSetupFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onBillingSetupFinished");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put(GOOGLEPLAY_BILLING_SERVICE_STATUS_PARMS, intent.getStringExtra(GOOGLEPLAY_BILLING_SERVICE_STATUS_PARMS));
            jsonMapObject.put("platform", intent.getStringExtra("platform"));
            String jsonString = new JSONObject(jsonMapObject).toString();

            UnityPlayer.UnitySendMessage(gameObjectName, "onBillingSetupFinished", jsonString);
        }
    };

    /**
     * Sends only the platform; a disconnect carries no error code.
     */
    private BroadcastReceiver onBillingServiceDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onBillingServiceDisconnected");
            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put("platform", intent.getStringExtra("platform"));
            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onBillingServiceDisconnected", jsonString);
        }
    };

    /**
     * Unlike the map-based receivers, this one parses the products string into a JSONArray and
     * nests it as a real array. The result is {"productsJson":[...],"platform":"..."} rather than
     * a quoted string. If parsing throws JSONException, the stack trace is printed and the empty
     * object {} is still sent, without platform.
     */
    private BroadcastReceiver onFetchProductsSucceeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onFetchProductsSucceeded");
            SwsdkAPI.debugLog("Unity android wrapper, onFetchProductsSucceeded called : " + intent.getStringExtra(GOOGLEPLAY_FETCH_PRODUCTS_SUCCESSFUL_PARMS));
            SwsdkAPI.debugLog("Unity android wrapper, platform : " + intent.getStringExtra("platform"));

            JSONObject jsonObject = new JSONObject();
            try {
                // Parsing happens before either put, so a malformed products string leaves
                // jsonObject with no keys at all.
                JSONArray jsonArray = new JSONArray(intent.getStringExtra(GOOGLEPLAY_FETCH_PRODUCTS_SUCCESSFUL_PARMS));

                String platform = intent.getStringExtra("platform");
                jsonObject.put(GOOGLEPLAY_FETCH_PRODUCTS_SUCCESSFUL_PARMS, jsonArray);
                jsonObject.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SwsdkAPI.debugLog("Unity android wrapper, jsonObject : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "onFetchProductsSucceeded", jsonObject.toString());
        }
    };

    /**
     * getStringExtra returns null if the sender stored errorCode as a non-String type such as an
     * int, so the sender must put it as a String.
     */
    private BroadcastReceiver onFetchProductsFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onFetchProductsFailed");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put(GOOGLEPLAY_ERROR_CODE_PARMS, intent.getStringExtra(GOOGLEPLAY_ERROR_CODE_PARMS));
            jsonMapObject.put("platform", intent.getStringExtra("platform"));

            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onFetchProductsFailed", jsonString);
        }
    };

    /**
     * Same parse-and-nest steps as onFetchProductsSucceeded, applied to the purchases array. The
     * key purchasesJson is also the restored key, so Unity tells the two cases apart only by the
     * method name.
     */
    private BroadcastReceiver onTransactionStatePurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:TransactionStatePurchased");
            SwsdkAPI.debugLog("Unity android wrapper, onTransactionStatePurchased called : " + intent.getStringExtra(GOOGLEPLAY_TRANSACTION_STATE_PURCHASED_PARMS));
            SwsdkAPI.debugLog("Unity android wrapper, platform : " + intent.getStringExtra("platform"));

            JSONObject jsonObject = new JSONObject();
            try {
                // A JSONException here means Unity still gets onTransactionStatePurchased, but
                // with {} as its payload.
                JSONArray jsonArray = new JSONArray(intent.getStringExtra(GOOGLEPLAY_TRANSACTION_STATE_PURCHASED_PARMS));


                String platform = intent.getStringExtra("platform");
                jsonObject.put(GOOGLEPLAY_TRANSACTION_STATE_PURCHASED_PARMS, jsonArray);
                jsonObject.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SwsdkAPI.debugLog("Unity android wrapper, jsonObject : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "onTransactionStatePurchased", jsonObject.toString());
        }
    };

    /**
     * Failure payload: errorCode and platform, both read as String extras.
     */
    private BroadcastReceiver onTransactionStateFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:TransactionStateFailed");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put(GOOGLEPLAY_ERROR_CODE_PARMS, intent.getStringExtra(GOOGLEPLAY_ERROR_CODE_PARMS));
            jsonMapObject.put("platform", intent.getStringExtra("platform"));

            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onTransactionStateFailed", jsonString);
        }
    };

    /**
     * Cancellation sends only the platform; it carries neither an error code nor purchase data.
     */
    private BroadcastReceiver onTransactionStateCancelled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onTransactionStateCancelled");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put("platform", intent.getStringExtra("platform"));
            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onTransactionStateCancelled", jsonString);
        }
    };

    /**
     * Reads, parses and sends the restored purchases exactly like the purchased case, under the
     * same purchasesJson key.
     */
    private BroadcastReceiver onTransactionStateRestored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onTransactionStateRestored");
            SwsdkAPI.debugLog("Unity android wrapper, onTransactionStateRestored called : " + intent.getStringExtra(GOOGLEPLAY_TRANSACTION_STATE_RESTORED_PARMS));
            SwsdkAPI.debugLog("Unity android wrapper, platform : " + intent.getStringExtra("platform"));
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray(intent.getStringExtra(GOOGLEPLAY_TRANSACTION_STATE_RESTORED_PARMS));

                String platform = intent.getStringExtra("platform");
                jsonObject.put(GOOGLEPLAY_TRANSACTION_STATE_RESTORED_PARMS, jsonArray);
                jsonObject.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SwsdkAPI.debugLog("Unity android wrapper, jsonObject : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "onTransactionStateRestored", jsonObject.toString());
        }
    };

    /**
     * The consume extra is parsed as a JSON object, not an array, and nested under
     * consumeListenerJson. On JSONException the payload sent is {}.
     */
    private BroadcastReceiver onConsumeFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onConsumeFinished");
            SwsdkAPI.debugLog("Unity android wrapper, onConsumeFinished called : " + intent.getStringExtra(GOOGLEPLAY_COMSUME_SUCCESSFUL_PARMS));
            SwsdkAPI.debugLog("Unity android wrapper, platform : " + intent.getStringExtra("platform"));
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject consumeJsonObject= new JSONObject(intent.getStringExtra(GOOGLEPLAY_COMSUME_SUCCESSFUL_PARMS));

                String platform = intent.getStringExtra("platform");
                jsonObject.put(GOOGLEPLAY_COMSUME_SUCCESSFUL_PARMS, consumeJsonObject);
                jsonObject.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SwsdkAPI.debugLog("Unity android wrapper, jsonObject : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "onConsumeFinished", jsonObject.toString());
        }
    };

    /**
     * Same errorCode-plus-platform object as the other store failures, sent to onConsumeFailed.
     */
    private BroadcastReceiver onConsumeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onConsumeFailed");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put(GOOGLEPLAY_ERROR_CODE_PARMS, intent.getStringExtra(GOOGLEPLAY_ERROR_CODE_PARMS));
            jsonMapObject.put("platform", intent.getStringExtra("platform"));

            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onConsumeFailed", jsonString);
        }
    };

    /**
     * Uses consumeListenerJson as its key, the same value as the consume case, so the acknowledge
     * and consume payloads share a shape and differ only in the Unity method called.
     */
    private BroadcastReceiver onAcknowledgePurchaseFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onAcknowledgePurchaseFinished");
            SwsdkAPI.debugLog("Unity android wrapper, onAcknowledgePurchaseFinished called : " + intent.getStringExtra(GOOGLEPLAY_ACKNOWLEDGE_SUCCESSFUL_PARMS));
            SwsdkAPI.debugLog("Unity android wrapper, platform : " + intent.getStringExtra("platform"));

            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject consumeJsonObject= new JSONObject(intent.getStringExtra(GOOGLEPLAY_ACKNOWLEDGE_SUCCESSFUL_PARMS));

                String platform = intent.getStringExtra("platform");
                jsonObject.put(GOOGLEPLAY_ACKNOWLEDGE_SUCCESSFUL_PARMS, consumeJsonObject);
                jsonObject.put("platform", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SwsdkAPI.debugLog("Unity android wrapper, jsonObject : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "onAcknowledgePurchaseFinished", jsonObject.toString());
        }
    };

    /**
     * Failure payload of errorCode and platform, sent to onAcknowledgePurchaseFailed.
     */
    private BroadcastReceiver onAcknowledgePurchaseFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onAcknowledgePurchaseFailed");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put(GOOGLEPLAY_ERROR_CODE_PARMS, intent.getStringExtra(GOOGLEPLAY_ERROR_CODE_PARMS));
            jsonMapObject.put("platform", intent.getStringExtra("platform"));

            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onAcknowledgePurchaseFailed", jsonString);
        }
    };

    /**
     * Sends only the platform, telling Unity the store cannot be used.
     */
    private BroadcastReceiver onStoreNotAvailable = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onStoreNotAvailable");

            Map<String, String> jsonMapObject = new HashMap<String, String>();
            jsonMapObject.put("platform", intent.getStringExtra("platform"));
            String jsonString = new JSONObject(jsonMapObject).toString();
            UnityPlayer.UnitySendMessage(gameObjectName, "onStoreNotAvailable", jsonString);
        }
    };

    /**
     * Initializes the IAP helper
     */
    public static void initializeIAPHelper() {
        // Runs on whatever thread Unity calls from; unlike purchase, it is not posted to the UI
        // thread.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:initializeIAPHelper");
        SwsdkAPI.initializeIAPHelper();
    }


    /**
     * Initializes the IAP helper with the given config
     */
    public static void initializeIAPHelperWithConfig(String googlePlayPublicKey) {
        // Logs the same tag as initializeIAPHelper, so the two entry points cannot be told apart
        // in the debug output.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:initializeIAPHelper");
        // The key string is forwarded unchanged; this wrapper does no checking on it.
        SwsdkAPI.initializeIAPHelperWithConfig(googlePlayPublicKey);
    }

    /**
     * Retrieves the products from the store
     */
    public static void retrieveProducts() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:retrieveProducts");
        // Returns nothing to Unity directly; the store receivers above are how results reach the
        // game object.
        SwsdkAPI.retrieveProducts();
    }

    /**
     * Starts the purchase of the given product on the UI thread
     */
    public static void purchase(final  String productIdentifier) {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:purchase");
        // Posting to the UI thread means this returns to Unity before the purchase begins.
        // productIdentifier is final so the Runnable can capture it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                SwsdkAPI.purchase(productIdentifier);
            }
        });
    }


    /**
     * Finish a Transaction by providing the transactionToken for the Google Play Store
     */
    public static void finishTransaction(String transactionToken) {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:finishTransaction");
        // The token is passed through unchanged for SwsdkAPI to act on.
        SwsdkAPI.finishTransaction(transactionToken);
    }

    /**
     * restorePurchases for the Google Play store
     */
    public static void restorePurchases() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:restorePurchases");
        // Runs on the calling thread and returns no value to Unity.
        SwsdkAPI.restorePurchases();
    }

    /**
     * resumePurchases for the Google Play store
     */
    public static void resumePurchases() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:resumePurchases");
        // Runs on the calling thread, like restorePurchases, and returns nothing.
        SwsdkAPI.resumePurchases();
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// Query IAP Transactions ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static String getQueryTransactions(boolean queryPurchaseHistory){
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:getQueryTransactions");
        // Unlike the callback-based store calls, this one returns its string straight to the Unity
        // caller, synchronously.
        return SwsdkAPI.getQueryTransactions(queryPurchaseHistory);
    }

    public static void setIAPDebug(boolean isDebug) {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:setIAPDebug");
        // This flag is separate from the SwsdkAPI.isDebug flag that setDebug writes.
        SwsdkAPI.setIAPDebug(isDebug);
    }

    public static boolean isIAPReady() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:isIAPReady");
        // Returned synchronously, so Unity can poll it before calling purchase.
        return SwsdkAPI.isIAPReady();
    }


    ///////////////////////////////////////////////////////////////////////////
    //////////////////// FAQ ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static void showFaq(){
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:showFaq");
        // Posted to the UI thread, so the call returns to Unity before the FAQ is shown.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                SwsdkAPI.showFaq();
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    //////////////////// Contact Us ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static void showContactUs(final String json){
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:showContactUs");
        // The json string is captured by the Runnable and passed on without being parsed here.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                SwsdkAPI.showContactUs(json);
            }
        });
    }


    //***************************************************************
    //*********  FAQ Utility Functions **********************
    //***************************************************************
   public static void copyRestoreCodeToClipBoard(){
       SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:copyRestoreCodeToClipBoard");
       // Also posted to the UI thread before SwsdkAPI is called.
       UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
           public void run() {
               SwsdkAPI.copyRestoreCodeToClipBoard();
           }
       });
   }

    /**
     * Opens a URL with a VIEW intent. Returns false if no activity could be started for it.
     */
    public static boolean openUrl(String url){
        // Any exception from building or starting the intent, such as ActivityNotFoundException
        // when no app handles the URL, becomes false. Uri.parse does not validate its input, so a
        // bad URL usually surfaces only at startActivity.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Started from the Unity activity itself, so the intent needs no new-task flag.
            UnityPlayer.currentActivity.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Return the app version name
     */
    public static String getVersionName() {
        // Stays null if the package lookup fails, and null is what Unity receives in that case.
        String versionName = null;
        try {
            // Flag 0 asks PackageManager for basic package info only, which already includes
            // versionName.
            versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Return the app version code
     */
    public static int getVersionCode(){
        // -1 is returned when the package lookup throws NameNotFoundException.
        int versionCode = -1;
        try {
            // Reads the int versionCode field of the same PackageInfo lookup that getVersionName
            // uses.
            versionCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    public static int evaluatePermissionRequestStatus(){
        // Returns SwsdkAPI's int status straight to Unity; this wrapper does not interpret the
        // value.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:evaluatePermissionRequestStatus");
        return SwsdkAPI.evaluatePermissionRequestStatus();
    }

    public static void requestNotificationPermission(){
        // Runs on the calling thread; any outcome is left to SwsdkAPI.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:requestNotificationPermission");
        SwsdkAPI.requestNotificationPermission();
    }

    public static void openAppNotificationSettings(){
        // Forwarded on the calling thread, unlike showFaq, which is posted to the UI thread.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:openAppNotificationSettings");
        SwsdkAPI.openAppNotificationSettings();
    }

}
