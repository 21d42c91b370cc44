/*
 * Checks the Unity wrapper against Robolectric's activity, clipboard, package manager and log. It
 * covers debug logging on and off, every notification type reaching Unity, the FAQ, contact and
 * notification-settings intents, the restore code, URL opening, the manifest version, and the
 * notification-permission states. Most tests start the SDK first so SwsdkAPI holds the activity.
 */
package com.drasano.swsdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SwsdkAPIUnityWrapperTest extends UnityHarness {

    private Intent nextStarted() {
        // Takes the next activity start Robolectric recorded, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setDebugTurnsTheSdkDebugLogOnAndOff() {
        SwsdkAPIUnityWrapper.setDebug(true);
        // This wrapper call writes its own name to the SDK debug log, so it shows whether debug is
        // on.
        SwsdkAPIUnityWrapper.isIAPReady();
        assertEquals(List.of("SwsdkAPIUnityWrapper:isIAPReady"), debugLogs());
        SwsdkAPIUnityWrapper.setDebug(false);
        // Clearing the log means only entries written after debug was turned off are counted.
        ShadowLog.clear();
        SwsdkAPIUnityWrapper.isIAPReady();
        assertEquals(List.of(), debugLogs());
    }

    private static List<String> debugLogs() {
        // Keeps only DEBUG entries under the SDK tag, so info and error logs do not count.
        return ShadowLog.getLogsForTag("SwsdkAPI").stream().filter(l -> l.type == Log.DEBUG).map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void sdkStartSendsInitSuccess() {
        SwsdkAPIUnityWrapper.sdk_start();
        assertEquals(List.of(""), sent("SwsdkAPI", "sdkInitSuccess"));
    }

    @Test
    public void everyNotificationReachesUnityWithItsPayload() throws Exception {
        SwsdkAPIUnityWrapper.sdk_start();
        // One map holds every key any type reads, and each post carries the same extras.
        HashMap<String, String> info = new HashMap<>(Map.of("code", "7", "message", "no network",
                "SwfcmToken", "token-1", "SwPush", "{\"title\":\"t\"}", "platform", "GooglePlay",
                "errorCode", "3", "productsJson", "[]", "purchasesJson", "[{\"orderId\":\"GPA.1\"}]", "ok", "false"));
        info.put("consumeListenerJson", "{\"orderId\":\"GPA.2\"}");
        for (SwNotificationCenter.NotificationType type : SwNotificationCenter.NotificationType.values()) {
            SwNotificationCenter.postNotification(activity, type, info);
        }
        // 40 types plus the sdkInitSuccess from sdk_start make 41 lines.
        assertEquals(41, unityLines().size());
        assertEquals(List.of("{ \"code\":7,\"message\":\"no network\"}"), sent("SwsdkAPI", "loginGetUserFail"));
        List<String> failures = unityLines().stream().filter(l -> l.contains(" { \"code\"")).collect(Collectors.toList());
        // 11 lines carry the code-and-message JSON, and each must keep the message.
        assertEquals(11, failures.size());
        // Each line's JSON starts at its first brace.
        for (String l : failures) assertEquals("no network", new JSONObject(l.substring(l.indexOf('{'))).getString("message"));
        assertEquals(List.of("token-1"), sent("SwsdkAPI", "onManualFcmToken"));
        assertEquals(List.of("{\"title\":\"t\"}"), sent("SwsdkAPI", "onReceivePush"));
        assertEquals("GPA.1", new JSONObject(sent("SwsdkAPI", "onTransactionStateRestored").get(0))
                .getJSONArray("purchasesJson").getJSONObject(0).getString("orderId"));
        assertEquals(List.of("{\"errorCode\":\"3\",\"platform\":\"GooglePlay\"}"), sent("SwsdkAPI", "onConsumeFailed"));
    }

    @Test
    public void showFaqOpensTheSettingsFaqPage() {
        SwsdkAPIUnityWrapper.sdk_start();
        SwsdkAPIUnityWrapper.showFaq();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://support.drasano.example/survive/faq", intent.getDataString());
    }

    @Test
    public void showContactUsMailsSupportWithTheJsonEntries() {
        SwsdkAPIUnityWrapper.sdk_start();
        SwsdkAPIUnityWrapper.showContactUs("{\"level\":12}");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@drasano.example", intent.getDataString());
        assertEquals("level: 12\n", intent.getStringExtra(Intent.EXTRA_TEXT));

        SwsdkAPIUnityWrapper.showContactUs("not json");
        // Text that does not parse still opens the mail, with an empty body.
        assertEquals("", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void restoreCodeIsCopiedAndStaysTheSame() {
        SwsdkAPIUnityWrapper.sdk_start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        SwsdkAPIUnityWrapper.copyRestoreCodeToClipBoard();
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Clearing the clipboard proves the second call writes the code again, not that the old
        // clip stayed.
        clipboard.clearPrimaryClip();
        SwsdkAPIUnityWrapper.copyRestoreCodeToClipBoard();
        assertFalse(code.isEmpty());
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openUrlTellsWhetherAnAppOpenedIt() {
        // checkActivities makes startActivity throw when no activity matches, so openUrl can
        // report false.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers the test activity for https views, so only https URLs resolve.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), filter);
        assertTrue(SwsdkAPIUnityWrapper.openUrl("https://example.org/news"));
        assertEquals(Uri.parse("https://example.org/news"), nextStarted().getData());
        // No activity takes the nothing scheme, so openUrl returns false.
        assertFalse(SwsdkAPIUnityWrapper.openUrl("nothing://x"));
    }

    @Test
    public void versionComesFromTheManifest() {
        // Both values come from the test app's manifest.
        assertEquals("1.3.23", SwsdkAPIUnityWrapper.getVersionName());
        assertEquals(95, SwsdkAPIUnityWrapper.getVersionCode());
    }

    @Test
    public void notificationPermissionStatusFollowsTheRequests() {
        SwsdkAPIUnityWrapper.sdk_start();
        // CAN_REQUEST here means the run is on API 33 or later, and nothing has been asked yet.
        assertEquals(SwsdkAPI.NOTIFICATION_PERMISSION_CAN_REQUEST, SwsdkAPIUnityWrapper.evaluatePermissionRequestStatus());
        SwsdkAPIUnityWrapper.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Right after the request, the stored flag and no due rationale give DENIED.
        assertEquals(SwsdkAPI.NOTIFICATION_PERMISSION_DENIED, SwsdkAPIUnityWrapper.evaluatePermissionRequestStatus());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // A due rationale outranks the stored flag.
        assertEquals(SwsdkAPI.NOTIFICATION_PERMISSION_SHOW_RATIONALE, SwsdkAPIUnityWrapper.evaluatePermissionRequestStatus());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant outranks both.
        assertEquals(SwsdkAPI.NOTIFICATION_PERMISSION_GRANTED, SwsdkAPIUnityWrapper.evaluatePermissionRequestStatus());
    }

    @Test
    public void openAppNotificationSettingsOpensThisAppsSettings() {
        SwsdkAPIUnityWrapper.sdk_start();
        SwsdkAPIUnityWrapper.openAppNotificationSettings();
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The test app's package name.
        assertEquals("com.drasano.survive", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
