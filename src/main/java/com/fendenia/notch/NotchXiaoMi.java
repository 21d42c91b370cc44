/*
 * Reads a system property through reflection to decide whether a notch exists, then takes its
 * height from a platform dimension resource, falling back to a fixed 85.
 */
package com.fendenia.notch;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class NotchXiaoMi extends NotchBase {
    public NotchXiaoMi(Context context) {
        super(context);
    }

    @Override
    protected void Init() {
        try {
            Class<?> clazz = _context.getClassLoader().loadClass("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String res = (String) method.invoke(clazz, "ro.miui.notch");
            // Only the exact string "1" counts as a notch; "0" or any other value gives false.
            _hasNotch = 0 == res.compareTo("1");

            if (_hasNotch) {
                int resId = _context.getResources().getIdentifier("notch_height", "dimen", "android");
                // getIdentifier returns 0 when no such resource exists, which selects the
                // fallback.
                if (resId > 0) {
                    _notchHeight = _context.getResources().getDimensionPixelSize(resId);
                } else {
                    _notchHeight = 85;
                }
            }
        } catch (Exception e) {
            Log.e("Notch", e.toString());
        }

        _isInit = true;
    }
}
