/*
 * Drives FirebaseFcmHelper's push, token and topic paths under Robolectric and checks what reaches
 * Unity's "SwsdkAPI" object, the NotificationManager, AppsFlyer's preferences and Firebase's topic
 * queue. Before each test, Firebase's static state is reset, the app is initialised against the
 * harness activity, and sdk_start runs. Messages are built from the raw Bundle keys FCM delivers,
 * and asynchronous Firebase work is awaited by idling the main looper in a bounded poll.
 */
package com.drasano.swsdkapi.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.drasano.swsdkapi.SwsdkAPIUnityWrapper;
import com.drasano.swsdkapi.UnityHarness;
import com.appsflyer.internal.AFa1aSDK;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FirebaseFcmHelperTest extends UnityHarness {
    private static final String U = "SwsdkAPI";

    @Before
    public void startFirebaseAndSdk() throws Exception {
        // TopicsStore caches its SharedPreferences statically; drop an earlier test's.
        Field f = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        f.setAccessible(true);
        f.set(null, null);
        // Clearing instances lets each test's FirebaseApp be initialised against its own activity
        // rather than reusing one from an earlier test.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(activity);
        SwsdkAPIUnityWrapper.sdk_start();
    }

    private static FirebaseFcmHelper service() {
        // Built and created through Robolectric, so the service has a Context for notifications
        // and preferences.
        return Robolectric.buildService(FirebaseFcmHelper.class).create().get();
    }

    /**
     * With a title, gcm.n.e=1 marks a notification message carrying gcm.n.title and gcm.n.body;
     * data holds alternating key, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. Example: message("T","B","k","v") has notification T/B and
     * data {k=v}.
     */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle b = new Bundle();
        if (title != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    /**
     * Flattens one level of JSON into a Map, so payloads compare regardless of key order.
     */
    private static Map<String, Object> json(String s) throws Exception {
        JSONObject o = new JSONObject(s);
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); m.put(key, o.get(key)); }
        return m;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 50 ms; on timeout it returns
     * quietly, so the assertion that follows is what fails.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pushReachesUnityAndShowsNotificationOnlyWithTitleAndBody() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        FirebaseFcmHelper s = service();

        s.onMessageReceived(message("T", "B", "k", "v"));
        List<String> pushes = sent(U, "onReceivePush");
        // The Unity payload merges the notification title and body with the data pairs into one
        // JSON object.
        assertEquals(Map.of("title", "T", "body", "B", "k", "v"), json(pushes.get(0)));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("survive_default_channel", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("survive_default_channel"));
        assertEquals(com.drasano.survive.resources.R.drawable.ic_notification, n.getSmallIcon().getResId());
        // The colour comes from the default_notification_color meta-data; the last block removes
        // that entry and expects Color.GRAY instead.
        assertEquals(0xFFFF6F00, n.color);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping reopens UnityPlayerActivity, carrying under SwPush exactly the JSON that went to
        // Unity.
        assertEquals(pushes.get(0), tap.getStringExtra("SwPush"));

        // Data keys title and body override the notification's own: T/B with data T2/B2 sends
        // {title:T2, body:B2}, and the notification shows T2.
        s.onMessageReceived(message("T", "B", "title", "T2", "body", "B2"));
        assertEquals(Map.of("title", "T2", "body", "B2"), json(sent(U, "onReceivePush").get(1)));
        Map<String, String> taps = new HashMap<>();
        for (Notification x : shadowOf(nm).getAllNotifications())
            taps.put(x.extras.getString(Notification.EXTRA_TITLE), shadowOf(x.contentIntent).getSavedIntent().getStringExtra("SwPush"));
        // Keyed by title, this checks that each of the two notifications kept its own tap payload
        // rather than both carrying the latest one.
        assertEquals(Map.of("T", pushes.get(0), "T2", sent(U, "onReceivePush").get(1)), taps);

        s.onMessageReceived(message(null, null, "k", "v"));
        assertEquals(Map.of("k", "v"), json(sent(U, "onReceivePush").get(2)));
        // A data-only message still reaches Unity but shows nothing, so the count stays at 2 and
        // exactly one error is logged.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        long errors = ShadowLog.getLogsForTag(U).stream().filter(l -> l.type == Log.ERROR
                && l.msg.equals("FirebaseFcmHelper: push message no title or body")).count();
        assertEquals(1, errors);

        // Without the colour meta-data the notification still shows, in Color.GRAY.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.google.firebase.messaging.default_notification_color");
        s.onMessageReceived(message("T3", "B3"));
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(x -> "T3".equals(x.extras.getString(Notification.EXTRA_TITLE)) && x.color == Color.GRAY));
    }

    @Test
    public void newTokenReachesUnityAppsFlyerAndTopics() throws Exception {
        // nanoTime makes the token unique, so a value left in AppsFlyer's JVM-wide preferences by
        // an earlier test cannot pass.
        String token = "tok" + System.nanoTime();
        service().onNewToken(token);
        FirebaseFcmHelper.subscribeToTopic("news");
        FirebaseFcmHelper.unsubscribeFromTopic("news");

        assertEquals(List.of(token), sent(U, "onAutoFcmToken"));
        // AppsFlyer keeps the "appsflyer-data" preferences of the first context in the JVM; ask it for them.
        assertEquals(token, AFa1aSDK.AFKeystoreWrapper(activity).getString("afUninstallToken", null));
        SharedPreferences topics = activity.getSharedPreferences("com.google.android.gms.appid", 0);
        // S!drasano_topic is expected ahead of this test's own subscribe and unsubscribe of news.
        List<String> want = List.of("S!drasano_topic", "S!news", "U!news");
        // Topic operations are queued asynchronously, so this waits until all three are present
        // before checking their exact order.
        await(() -> Arrays.asList(topics.getString("topic_operation_queue", "").split(",")).containsAll(want));
        assertEquals(want, Arrays.asList(topics.getString("topic_operation_queue", "").split(",")));
    }

    @Test
    public void fetchFcmTokenFailureReachesUnity() throws Exception {
        FirebaseFcmHelper.fetchFcmToken(activity);
        await(() -> !sent(U, "onManualFcmTokenFail").isEmpty());
        // The fetch is expected to fail here: Unity receives onManualFcmTokenFail with an empty
        // payload, and onManualFcmToken is never sent.
        assertEquals(List.of(""), sent(U, "onManualFcmTokenFail"));
        assertEquals(List.of(), sent(U, "onManualFcmToken"));
    }
}
