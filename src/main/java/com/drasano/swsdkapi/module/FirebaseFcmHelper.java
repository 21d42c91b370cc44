/*
 * Bridges Firebase Cloud Messaging to the SDK's notification center by subclassing
 * FirebaseMessagingService. The static helpers fetch the current token and change topic
 * subscriptions. onNewToken forwards each refreshed token, registers it for uninstall tracking and
 * subscribes the device to a fixed topic. onMessageReceived merges the notification and data
 * payloads into one map and posts it to SDK listeners as a string. When that map has both a title
 * and a body, it also shows a system notification that opens the app. The static notificationId
 * counter is shared by all displayed notifications and serves as both their id and their
 * PendingIntent request code.
 */
package com.drasano.swsdkapi.module;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasano.swsdkapi.GeneralUtil;
import com.drasano.swsdkapi.SwNotificationCenter;
import com.drasano.swsdkapi.SwsdkAPI;

import java.util.HashMap;

/*
- FCM(Firebase cloud messaging)
all fcm and firebase related action overridden here
*/

public class FirebaseFcmHelper extends FirebaseMessagingService {

    /**
     * Starts at 0 in each process and is raised only after a notification is shown, so each shown
     * notification gets a new id and does not replace the previous one, while an early return
     * leaves the counter unchanged.
     */
    static int notificationId = 0;

    /**
     * Asynchronous: the token is not returned but delivered later through SwNotificationCenter, as
     * SdkManualFcmToken with the token or SdkManualFcmTokenFail with null info, so callers must
     * listen for those types.
     */
    public static void fetchFcmToken(Context context){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    SwsdkAPI.errorLog("Fetch FCM token fail");

                    // A failed task need not carry an exception, so the null check avoids a crash
                    // while logging.
                    if(task.getException() != null)
                        task.getException().printStackTrace();

                    //tell user fetching failed
                    SwNotificationCenter.postNotification(context,SwNotificationCenter.NotificationType.SdkManualFcmTokenFail,null);
                    // Returning here keeps getResult from running on a failed task, where it would
                    // throw instead of giving a token.
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                // report to user
                HashMap<String, String> userInfo = new HashMap<>();
                // onNewToken uses the same "SwfcmToken" key, so listeners read the token the same
                // way and tell manual fetches from automatic refreshes only by notification type.
                userInfo.put("SwfcmToken",token);

                SwNotificationCenter.postNotification(context,SwNotificationCenter.NotificationType.SdkManualFcmToken,userInfo);
            }
        });
    }

    /**
     * The Task returned by Firebase is dropped, so the caller never learns whether the
     * subscription succeeded; unsubscribeFromTopic works the same way.
     */
    public static void subscribeToTopic(String topic) {

        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic) {

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    @Override
    public void onCreate()
    {
        SwsdkAPI.debugLog("FirebaseFcmHelper onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        SwsdkAPI.debugLog("FirebaseFcmHelper onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) { //这里是onMessageReceived 收到之后打印收到 并拼接icon的资源文件icon
        SwsdkAPI.debugLog("FirebaseFcmHelper: onMessageReceived");
        // These logs only print setup guidance for the icon, its color and data-message fields,
        // and have no effect on handling.
        SwsdkAPI.debugLog(
                    "if you cannot see icon, please check icon spec.\n" +
                        " Icon needs to be transparent png with only white color");
        SwsdkAPI.debugLog("========================================================================================");
        SwsdkAPI.debugLog(
                "icon name MUST be named ic_stat_ic_notification in drawable folders");
        SwsdkAPI.debugLog(
                "you need to override default icon by putting your icon in drawable and this in your manifest.xml\n" +
                        "<meta-data android:name=\"com.google.firebase.messaging.default_notification_icon android:resource=\"@drawable/ic_notification\" />");
        SwsdkAPI.debugLog(
                "you can also override icon color by adding:\n" +
                        "<meta-data android:name=\"com.google.firebase.messaging.default_notification_color android:resource=\"@color/colorAccent\" />");
        SwsdkAPI.debugLog(
                "if you sent 'data message', you must also declare fields 'title' and 'body'");
        SwsdkAPI.debugLog(
                "e.g.:\n" +
                        "{    \"registration_ids\" : [\"id\"],\n" +
                        "    \"data\": {\n" +
                        "        \"title\": \"mytitle\",\n" +
                        "        \"body\": \"mybody\",\n" +
                        "     }\n" +
                        "}");
        SwsdkAPI.debugLog("========================================================================================");

        //get both title/data and inserts it into hash map, to handle display and non-display localNotification
        HashMap<String,String> pushInfoMap = new HashMap<String,String>();
        //read title/body from notification/localNotification payload
        if(remoteMessage.getNotification() != null) //这里是判断remoteMessage.getNotification()是否为空
        {
            // The title or body may be null, but the key is still stored, so the later containsKey
            // check treats it as present.
            pushInfoMap.put("title", remoteMessage.getNotification().getTitle());
            pushInfoMap.put("body", remoteMessage.getNotification().getBody());
        }
        // read data section
        if(remoteMessage.getData().size() > 0)
        {
            // Data entries are added after the notification fields, so a data "title" or "body"
            // overwrites them, e.g. notification title "A" with data title "B" leaves "B".
            pushInfoMap.putAll(remoteMessage.getData()); //这里是向一个putAll里 放入  另一个map的内容
        }

        // The one serialized string is both posted to listeners and put on the launch intent, so
        // the app sees the same payload whether it reads the message directly or from a tap.
        String push_info = GeneralUtil.mapToString(pushInfoMap); //把pushInfoMap转成字符串

        HashMap<String,String> infoMap = new HashMap<>();
        infoMap.put("SwPush",push_info);
        // Listeners get every message, including ones that are never displayed because they lack a
        // title or body or because the icon is missing.
        SwNotificationCenter.postNotification(getApplicationContext(),SwNotificationCenter.NotificationType.SdkReceivePushMsg,infoMap);

        //只有pushInfoMap含title/body再向系统发一个localPush
        if(pushInfoMap.containsKey("title") && pushInfoMap.containsKey("body")) //if title and body
        {
            Context context = getApplicationContext();
            // The launch intent of this app's own package is used, with CLEAR_TOP, so tapping
            // opens the main activity and hands it the payload under "SwPush".
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());// clickable
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("SwPush",push_info);
            // Because notificationId is the request code, each notification gets its own
            // PendingIntent with its own "SwPush" extra instead of reusing an earlier one, and
            // FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent=null;

            // Android 12 (API 31) and later require every PendingIntent to declare mutability, or
            // getActivity throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                contentIntent = PendingIntent.getActivity(this,notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);//put intent into pending intent
            else
                contentIntent = PendingIntent.getActivity(this,notificationId, intent, PendingIntent.FLAG_ONE_SHOT);//put intent into pending intent


            int smallIconId = 0;

            String pkgName = context.getPackageName();

            // The icon's resource name and type come from string resources and are looked up by
            // name at runtime in the app package, so an app can provide the drawable without code
            // changes.
            String ntfyIconName = getString(R.string.default_ic_notification); //这里的s是 找到 工程的 values 然后找到 strings.xml中的 default_ic_notification
            String ntfyIconDefType = getString(R.string.default_def_type); //这里的s是 找到 工程的 values 然后找到 strings.xml中的 default_def_type

            smallIconId = getResources().getIdentifier(ntfyIconName,ntfyIconDefType,pkgName);//从 Resources中 获取 Identifier

            // getIdentifier returns 0 when no resource matches, so nothing is shown and the
            // counter is unchanged, though listeners were already notified.
            if (smallIconId==0){
                SwsdkAPI.errorLog("Cannot find Push notification icon!, icon name MUST be named ic_stat_ic_notification in drawable folders");

                return; //这里是判断这个图标
            }

            // Stays 0 unless the manifest meta-data names a color resource, and 0 selects the gray
            // fallback.
            int colorId = 0;
            int standardColor = Color.GRAY; //设定颜色
            try {
                //read meta data colorAccent
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                // The meta-data entry is expected to reference a color resource. Without it (no
                // key, or no meta-data at all) colorId stays 0 and Color.GRAY is used.
                if (aBundle != null)
                    colorId = aBundle.getInt("com.google.firebase.messaging.default_notification_color", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Reaching this leaves colorId at 0, so the notification just uses gray.
                e.printStackTrace();
            }
            // The builder and the channel created below use the same id, which is needed on API 26
            // and up for the notification to be posted to an existing channel.
            String default_notification_channel_id = getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, default_notification_channel_id) //获取通知
                            .setSmallIcon(smallIconId)//set icon
                            .setContentTitle(pushInfoMap.get("title"))//set localNotification title
                            .setContentText(pushInfoMap.get("body"))//set localNotification body
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)//default priority
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))//set default system sound
                            .setAutoCancel(true)//set click to auto disappear
                            .setColor(colorId != 0 ? ContextCompat.getColor(context,colorId) : standardColor)//set colorAccent 这里是拿颜色
                            .setContentIntent(contentIntent);//open the launch activity on click

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);//这里拿通知管理

            String default_notification_channel_name = getString(R.string.default_notification_channel_name);
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for each message is harmless.
            NotificationChannel channel = new NotificationChannel(default_notification_channel_id,
                    default_notification_channel_name,
                    NotificationManager.IMPORTANCE_DEFAULT); //notification channel, required since android o
            notificationManager.createNotificationChannel(channel);


            // The notification is shown under the current counter value, which is then raised for
            // the next one.
            notificationManager.notify(notificationId /* ID of localNotification */, notificationBuilder.build());
            notificationId++;

        }else {// pushInfoMap 缺少title或body

            // Only logged here, because the listener post above has already delivered the payload.
            SwsdkAPI.errorLog("FirebaseFcmHelper: push message no title or body");
        }
    }

    //每当 FCM 注册令牌更新时（包括首次安装应用后），便会向设备发送新令牌。
    // onNewToken 回调方法会让您能够访问新令牌
    @Override
    public void onNewToken(String newToken) {
        // Firebase calls this when the token is first issued or later rotated, with no request
        // from the app.
        SwsdkAPI.debugLog("Refreshed FCM token:" + newToken);

        HashMap<String,String> infoMap = new HashMap<>();
        infoMap.put("SwfcmToken",newToken);
        // SdkAutoFcmToken marks this as a refresh by Firebase, unlike the manual types posted by
        // fetchFcmToken.
        SwNotificationCenter.postNotification(getApplicationContext(),SwNotificationCenter.NotificationType.SdkAutoFcmToken,infoMap);

        //Appsflyer Uninstall Tracking
        SwsdkAPI.registerAppsflyerUninstallTracking(newToken);
        // subscribe all to a topic called "drasano_topic"
        subscribeToTopic("drasano_topic");

    }
}
