/*
 * Independent static helpers for toasts, free storage, vibration, device info, notification
 * settings, Play services checks and in-app review. sendUnityMsg is the one path back into the
 * Unity scene, always addressing the same receiver name. No method keeps state between calls.
 */
package com.fendenia.ursasdk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UrsaSDK {
    private static final String UNITY_EVENT_LISTENER = "SDKEventListener";

    /**
     * Toast.makeText needs a thread with a Looper, so call this from the UI thread.
     */
    public static void MakeAToast(final Activity activity, final String content) {
        Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns free space on the data partition in MiB: for example, 4096-byte blocks times 262144
     * available blocks is 1073741824 bytes, and dividing by 1048576 gives 1024.0.
     */
    public static double GetFreeDisk() {
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocksLong = statFs.getAvailableBlocksLong();
        double freeBytes = (double) blockSize * availableBlocksLong;
        return freeBytes / 1048576.0;
    }

    public static String GetSha256(Activity activity)
    {
        // Passes the application context rather than the activity itself.
        return SignatureUtils.getSha256(activity.getApplicationContext());
    }

    public static void vibrateOnce(Activity activity,long milliseconds,int amplitude) {
        Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // createOneShot needs API 26 and throws IllegalArgumentException unless milliseconds is
        // positive and amplitude is 1 to 255 or DEFAULT_AMPLITUDE.
        vib.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
    }

    public static void vibrateCancel(Activity activity) {
        Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vib.cancel();
    }

    public static void sendUnityMsg(String method, String param) {
        // UnitySendMessage calls the named method on the scene object SDKEventListener, with param
        // as its single string argument.
        UnityPlayer.UnitySendMessage(UNITY_EVENT_LISTENER, method, param);
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void jumpPushSetting(Activity activity, int channelId) {
        Intent intent = new Intent();
        try {
            // Targets the settings page for one notification channel, passing the channel id as a
            // string; the catch branch targets the app details page instead.
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(channelId));
        } catch (Exception e) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    public static int isGoogleServiceAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        Context context = activity.getApplicationContext();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // Request code 200 comes back to the activity's onActivityResult when the dialog's
                // resolution finishes.
                googleApiAvailability.getErrorDialog(activity, resultCode, 200).show();
            } else {
                MakeAToast(activity,"就是不能用");
            }
        }
        // Returned unchanged, so callers compare it with ConnectionResult.SUCCESS, which is 0.
        return resultCode;
    }

    public static void goReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        // The request runs asynchronously; this method returns before the listener fires.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // A failed request is dropped with no callback, and the launch result is not observed.
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(activity,reviewInfo);
            }
        });
    }
}
