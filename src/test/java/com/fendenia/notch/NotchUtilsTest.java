/*
 * Checks that NotchUtils reads a display cutout: given an 80-pixel top cutout delivered to the
 * window, it chooses NotchAndroidP and reports a notch of height 80; with no cutout, it reports
 * none.
 */
package com.fendenia.notch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchUtilsTest {
    @Test
    public void cutoutTopInsetIsNotchHeight() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // Deliver a cutout to the window as the window manager would.
        InsetsController ic = a.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Copies the current insets state so that only the cutout differs from what the window
        // already has.
        InsetsState s = new InsetsState(ic.getState(), true);
        // The safe inset is 80 px at the top, and the bounding rect spans x 120..200 and is 80 px
        // tall, so either source gives a height of 80.
        s.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(120, 0, 200, 80), null, null));
        ic.onStateChanged(s);
        // Idling lets the inset change reach the decor view before init reads it.
        shadowOf(Looper.getMainLooper()).idle();
        NotchUtils.init(a);
        assertTrue(ReflectionHelpers.getStaticField(NotchUtils.class, "base") instanceof NotchAndroidP);
        assertTrue(NotchUtils.hasNotch());
        assertEquals(80, NotchUtils.getNotchHeight());
    }

    @Test
    public void noCutoutNoNotch() {
        NotchUtils.init(Robolectric.setupActivity(Activity.class));
        assertFalse(NotchUtils.hasNotch());
        assertEquals(0, NotchUtils.getNotchHeight());
    }
}
