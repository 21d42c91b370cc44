/*
 * Holds the SDK's Android side as static state. sdk_start stores the activity that later calls use
 * for assets, preferences, system services and starting intents, so it must run first; the one
 * exception is registerAppsflyerUninstallTracking, which holds its token until then. IAP calls go
 * to the shared SWGooglePlayIAPHelper, with a single SwsdkAPI instance as its callback. Each
 * callback becomes one SwNotificationCenter post carrying the platform and at most one payload
 * entry. The FAQ, contact and product features reread swsdk_settings.json from assets on each
 * call, while the restore code and the notification-asked flag persist in the swsdk preferences.
 */
package com.drasano.swsdkapi;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.drasano.swsdk.iap.SWGooglePlayIAPHelper;
import com.drasano.swsdk.iap.SWGooglePlayIAPHelperCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The SDK core. Results reach the game as SwNotificationCenter notifications; the IAP results
 * come from SWGooglePlayIAPHelper through this class's callback.
 */
public class SwsdkAPI implements SWGooglePlayIAPHelperCallback {
    private static final String TAG = "SwsdkAPI";
    // Settings shipped in the app's assets: product map, FAQ page and support address.
    private static final String SETTINGS_FILE = "swsdk_settings.json";
    private static final String PREFS = "swsdk";
    private static final String PREF_RESTORE_CODE = "restoreCode";
    /**
     * Set when the permission is requested and never cleared here; it separates a first request
     * from a final refusal.
     */
    private static final String PREF_NOTIFICATION_ASKED = "notificationPermissionAsked";
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;

    // evaluatePermissionRequestStatus results
    public static final int NOTIFICATION_PERMISSION_GRANTED = 0;
    public static final int NOTIFICATION_PERMISSION_CAN_REQUEST = 1;
    public static final int NOTIFICATION_PERMISSION_SHOW_RATIONALE = 2;
    public static final int NOTIFICATION_PERMISSION_DENIED = 3;

    /**
     * Gates only debugLog; infoLog and errorLog always write.
     */
    public static boolean isDebug = false;

    /**
     * Set by sdk_start and never cleared; a later sdk_start replaces it, so the last activity
     * passed is the one every call uses.
     */
    private static Activity activity;
    private static String googlePlayPublicKey;
    // An uninstall token that arrived before sdk_start, handed on once a context is known.
    private static String pendingUninstallToken;
    /**
     * One instance serves as the helper's callback for the whole process; it keeps no fields of
     * its own and posts through the static activity.
     */
    private static final SwsdkAPI iapCallback = new SwsdkAPI();

    public static void debugLog(String log) {
        if (isDebug) {
            Log.d(TAG, log);
        }
    }

    public static void infoLog(String log) {
        Log.i(TAG, log);
    }

    public static void errorLog(String log) {
        Log.e(TAG, log);
    }

    public static void sdk_start(Activity currentActivity) {
        debugLog("SwsdkAPI:sdk_start");
        // Stored first, because both the pending-token hand-off and the post below need it.
        activity = currentActivity;
        if (pendingUninstallToken != null) {
            // A token kept from before sdk_start is sent now and then cleared, so it goes out only
            // once.
            registerAppsflyerUninstallTracking(pendingUninstallToken);
            pendingUninstallToken = null;
        }
        // No payload; the wrapper test expects sdkInitSuccess with an empty message.
        SwNotificationCenter.postNotification(activity, SwNotificationCenter.NotificationType.SdkInitSuccess, null);
    }

    public static void registerAppsflyerUninstallTracking(String token) {
        if (activity == null) {
            // Without an activity there is no context to send with, so the token waits. Each early
            // call overwrites it, so only the latest token is sent.
            pendingUninstallToken = token;
            return;
        }
        AppsFlyerLib.getInstance().updateServerUninstallToken(activity.getApplicationContext(), token);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// IAP ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static void initializeIAPHelper() {
        // Needs sdk_start to have run, since it reads the application context from the stored
        // activity.
        SWGooglePlayIAPHelper.getSharedInstance().initialize(activity, activity.getApplicationContext(), iapCallback);
    }

    public static void initializeIAPHelperWithConfig(String publicKey) {
        googlePlayPublicKey = publicKey;
        initializeIAPHelper();
    }

    /**
     * Asks the store for the products of the settings' product map (product id to IAPType string).
     */
    public static void retrieveProducts() {
        // Reads and parses the settings asset again on this call; its products object maps each
        // product id to a type string.
        JSONObject products = settings().optJSONObject("products");
        Map<String, String> productMap = new HashMap<>();
        for (Iterator<String> ids = products.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // optString turns any value into text rather than failing, so every id is passed on.
            // The helper drops types it does not know, matching them exactly: in the helper test
            // "Auto-sub" is dropped while "auto-sub" is kept.
            productMap.put(id, products.optString(id));
        }
        SWGooglePlayIAPHelper.getSharedInstance().retrieveProducts(productMap);
    }

    public static void purchase(String productIdentifier) {
        // The stored activity is passed because the store's purchase screen is shown over an
        // activity.
        SWGooglePlayIAPHelper.getSharedInstance().purchase(activity, productIdentifier);
    }

    public static void finishTransaction(String transactionId) {
        // transactionId is the purchase's orderId. The helper tests show consumables consumed,
        // other types acknowledged, and an unknown id sending nothing.
        SWGooglePlayIAPHelper.getSharedInstance().finishTransaction(transactionId);
    }

    public static void restorePurchases() {
        // In the helper tests this reports only acknowledged purchases, as
        // onTransactionStateRestored.
        SWGooglePlayIAPHelper.getSharedInstance().restorePurchases();
    }

    public static void resumePurchases() {
        // In the helper tests this re-sends unacknowledged purchases as one more
        // onTransactionStatePurchased.
        SWGooglePlayIAPHelper.getSharedInstance().resumePurchases();
    }

    public static String getQueryTransactions(boolean includeAcknowledged) {
        // Returns a JSON array as text: false gives only unfinished purchases, true gives all kept
        // ones, and before billing setup it is [].
        return SWGooglePlayIAPHelper.getSharedInstance().getQueryTransactions(includeAcknowledged);
    }

    public static void setIAPDebug(boolean isDebug) {
        SWGooglePlayIAPHelper.getSharedInstance().setIsDebug(isDebug);
    }

    public static boolean isIAPReady() {
        // The helper test sees true right after initialisation.
        return SWGooglePlayIAPHelper.getSharedInstance().isAuthorizedForPayments();
    }

    /**
     * Builds the userInfo shared by every IAP callback: platform always, plus one entry when a key
     * is given. Numbers and booleans are passed as text because extras are strings. For example,
     * onConsumeFailed(3, "GooglePlay") reaches Unity as {"errorCode":"3","platform":"GooglePlay"}.
     */
    private void post(SwNotificationCenter.NotificationType type, String platform, String key, String value) {
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("platform", platform);
        if (key != null) {
            userInfo.put(key, value);
        }
        SwNotificationCenter.postNotification(activity, type, userInfo);
    }

    @Override
    public void onInitialized(String platform) {
        post(SwNotificationCenter.NotificationType.IAPHelperInitialized, platform, null, null);
    }

    @Override
    public void onBillingSetupFinished(boolean ok, String platform) {
        // After a normal setup the tests see this as "ok":"true".
        post(SwNotificationCenter.NotificationType.BillingSetupFinished, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_BILLING_SERVICE_STATUS_PARMS, String.valueOf(ok));
    }

    @Override
    public void onBillingServiceDisconnected(String platform) {
        post(SwNotificationCenter.NotificationType.BillingServiceDisconnected, platform, null, null);
    }

    @Override
    public void onStoreNotAvailable(String platform) {
        post(SwNotificationCenter.NotificationType.StoreNotAvailable, platform, null, null);
    }

    @Override
    public void onFetchProductsSucceeded(String productsJson, String platform) {
        post(SwNotificationCenter.NotificationType.FetchProductsSucceeded, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_FETCH_PRODUCTS_SUCCESSFUL_PARMS, productsJson);
    }

    @Override
    public void onFetchProductsFailed(int errorCode, String platform) {
        post(SwNotificationCenter.NotificationType.FetchProductsFailed, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_ERROR_CODE_PARMS, String.valueOf(errorCode));
    }

    @Override
    public void onTransactionStatePurchased(String purchasesJson, String platform) {
        // The purchases array text is passed through unchanged as a single string extra.
        post(SwNotificationCenter.NotificationType.TransactionStatePurchased, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_TRANSACTION_STATE_PURCHASED_PARMS, purchasesJson);
    }

    @Override
    public void onTransactionStateFailed(int errorCode, String platform) {
        post(SwNotificationCenter.NotificationType.TransactionStateFailed, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_ERROR_CODE_PARMS, String.valueOf(errorCode));
    }

    @Override
    public void onTransactionStateCancelled(String platform) {
        post(SwNotificationCenter.NotificationType.TransactionStateCancelled, platform, null, null);
    }

    @Override
    public void onTransactionStateRestored(String purchasesJson, String platform) {
        post(SwNotificationCenter.NotificationType.TransactionStateRestored, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_TRANSACTION_STATE_RESTORED_PARMS, purchasesJson);
    }

    @Override
    public void onConsumeFinished(String consumeListenerJson, String platform) {
        post(SwNotificationCenter.NotificationType.ConsumeFinished, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_COMSUME_SUCCESSFUL_PARMS, consumeListenerJson);
    }

    @Override
    public void onConsumeFailed(int errorCode, String platform) {
        post(SwNotificationCenter.NotificationType.ConsumeFailed, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_ERROR_CODE_PARMS, String.valueOf(errorCode));
    }

    @Override
    public void onAcknowledgePurchaseFinished(String consumeListenerJson, String platform) {
        // Carries the same kind of payload as a finished consume, but under its own notification
        // type and key.
        post(SwNotificationCenter.NotificationType.AcknowledgePurchaseFinished, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_ACKNOWLEDGE_SUCCESSFUL_PARMS, consumeListenerJson);
    }

    @Override
    public void onAcknowledgePurchaseFailed(int errorCode, String platform) {
        post(SwNotificationCenter.NotificationType.AcknowledgePurchaseFailed, platform, SwsdkAPIUnityWrapper.GOOGLEPLAY_ERROR_CODE_PARMS, String.valueOf(errorCode));
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// FAQ, Contact Us, restore code ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static JSONObject settings() {
        // There is no cache, so showFaq, showContactUs and retrieveProducts each open and parse
        // the asset again; try-with-resources closes the stream.
        try (InputStream in = activity.getAssets().open(SETTINGS_FILE)) {
            // The \A delimiter matches only the start of input, so next() returns the whole file
            // as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // A missing or malformed settings file becomes an unchecked IllegalStateException, so
            // callers declare nothing.
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE makes the file readable only by this app.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void showFaq() {
        // startActivity throws ActivityNotFoundException when no app handles viewing this URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings().optString("faqUrl"))));
    }

    /**
     * Opens a mail to support; the json's entries, when it parses, make up the body.
     */
    public static void showContactUs(String json) {
        StringBuilder body = new StringBuilder();
        try {
            JSONObject info = new JSONObject(json);
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // One line per key, e.g. {"level":12} gives "level: 12\n"; opt prints the value's
                // own text, so a nested object prints as JSON.
                body.append(key).append(": ").append(info.opt(key)).append('\n');
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the mail still opens, with whatever body was built
            // so far, which the wrapper test shows is empty.
            errorLog("showContactUs: cannot parse json, " + e.getMessage());
        }
        // ACTION_SENDTO with a mailto URI is offered only to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + settings().optString("supportEmail")));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(intent);
    }

    /**
     * The restore code is made on first use and kept for the install.
     */
    public static void copyRestoreCodeToClipBoard() {
        // The code is read first and created only when absent, so it stays the same across calls
        // and launches until the app's data is cleared.
        String code = prefs().getString(PREF_RESTORE_CODE, null);
        if (code == null) {
            code = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory preferences already hold the code,
            // so the next read sees it.
            prefs().edit().putString(PREF_RESTORE_CODE, code).apply();
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("restore code", code));
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// Notification permission ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static int evaluatePermissionRequestStatus() {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Granted is checked first, so a grant wins over a stored asked flag.
            return NOTIFICATION_PERMISSION_GRANTED;
        }
        // Checked before the stored flag, so a player who refused once but may still be asked gets
        // SHOW_RATIONALE rather than DENIED.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            return NOTIFICATION_PERMISSION_SHOW_RATIONALE;
        }
        // Asked before and no rationale due: the player denied it for good.
        if (prefs().getBoolean(PREF_NOTIFICATION_ASKED, false)) {
            return NOTIFICATION_PERMISSION_DENIED;
        }
        // Never asked and no rationale due, so a first request can still show the system dialog.
        return NOTIFICATION_PERMISSION_CAN_REQUEST;
    }

    public static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Requests happen only on API 33 and later; below that nothing is asked or stored,
            // which matches evaluate returning GRANTED there.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
            // The flag is stored when the request is sent, not when it is answered, so evaluate
            // reports DENIED right after a request until the system says a rationale is due.
            prefs().edit().putBoolean(PREF_NOTIFICATION_ASKED, true).apply();
        }
    }

    public static void openAppNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // EXTRA_APP_PACKAGE picks which app's notification settings page opens.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
