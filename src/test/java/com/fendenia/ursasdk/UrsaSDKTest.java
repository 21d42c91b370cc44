/*
 * Exercises UrsaSDK's static device helpers against Robolectric shadows: toast, free disk,
 * signing-certificate hash, vibration, Unity messaging, build info, notification settings, Play
 * Services check and in-app review. It extends UnityHarness so that sendUnityMsg output can be
 * read back.
 */
package com.fendenia.ursasdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.app.Dialog;
import com.drasano.swsdkapi.UnityHarness;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewManagerFactory;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UrsaSDKTest extends UnityHarness {
    @Test
    public void toastShowsText() {
        UrsaSDK.MakeAToast(activity, "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeDiskInMiB() {
        // With Robolectric's 4096-byte blocks, 262144 available blocks are 1 GiB, which
        // GetFreeDisk must return as 1024.0 MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 300000, 262144, 262144);
        assertEquals(1024.0, UrsaSDK.GetFreeDisk(), 0);
    }

    @Test
    public void sha256OfSigningCertificate() throws Exception {
        byte[] cert = {1, 2, 3, 4, 5};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(cert)};
        // The expectation is lower-case hex of SHA-256 over the raw certificate bytes, so
        // GetSha256 must produce that exact format.
        String want = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert));
        assertEquals(want, UrsaSDK.GetSha256(activity));
    }

    @Test
    public void vibrateOnceThenCancel() {
        ShadowVibrator v = shadowOf(activity.getSystemService(Vibrator.class));
        // Only the 150 ms duration and the later cancel are checked; the third argument is not
        // asserted.
        UrsaSDK.vibrateOnce(activity, 150, 100);
        assertTrue(v.isVibrating());
        assertEquals(150, v.getMilliseconds());
        UrsaSDK.vibrateCancel(activity);
        assertTrue(v.isCancelled());
    }

    @Test
    public void sendUnityMsgToListener() {
        UrsaSDK.sendUnityMsg("onX", "p1");
        // sendUnityMsg always targets the SDKEventListener GameObject, with the given method and
        // payload.
        assertEquals(Arrays.asList("p1"), sent("SDKEventListener", "onX"));
    }

    @Test
    public void hardwareAndOsVersion() {
        ShadowBuild.setHardware("ursa-hw");
        assertEquals("ursa-hw", UrsaSDK.getHardware());
        assertEquals(Build.VERSION.SDK_INT, UrsaSDK.getOsVersion());
    }

    @Test
    public void pushSettingOpensAppNotificationSettings() {
        // The int argument is not asserted; the started intent must open this package's app
        // notification settings.
        UrsaSDK.jumpPushSetting(activity, 3);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(activity.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void playServicesInvalidShowsErrorDialog() {
        // In this environment the check returns code 9 and must also leave a resolution dialog
        // showing.
        assertEquals(9, UrsaSDK.isGoogleServiceAvailable(activity));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
    }

    @Test
    public void reviewWithoutPlayStoreLaunchesNothing() {
        // A review flow requested here fails with ReviewException, the same failure goReview
        // meets, so goReview must start no activity.
        Task<?> t = ReviewManagerFactory.create(activity).requestReviewFlow();
        UrsaSDK.goReview(activity);
        idle();
        assertTrue(t.getException() instanceof ReviewException);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
