/*
 * Reads the notch from the activity window's display cutout, which exists from Android P on. A
 * cutout marks hasNotch and takes the cutout's top safe inset, in pixels, as the notch height.
 */
package com.fendenia.notch;

import android.app.Activity;
import android.content.Context;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

public class NotchAndroidP extends NotchBase {
    public NotchAndroidP(Context context) {
        super(context);
    }

    @Override
    protected void Init() {
        // Only an activity has a window to read the display cutout from; otherwise the defaults
        // stay: no notch, height 0.
        if (_context instanceof Activity) {
            Window window = ((Activity) _context).getWindow();
            // getRootWindowInsets is null until the decor view is attached, so running Init before
            // then finds no notch.
            WindowInsets insets = window == null ? null : window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                _hasNotch = true;
                _notchHeight = cutout.getSafeInsetTop();
            }
        }

        _isInit = true;
    }
}
