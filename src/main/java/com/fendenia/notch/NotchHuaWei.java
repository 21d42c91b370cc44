/*
 * Asks a vendor utility class, loaded by name through reflection, whether the screen has a notch,
 * and only then reads its reported size pair for the height.
 */
package com.fendenia.notch;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class NotchHuaWei extends NotchBase {
    public NotchHuaWei(Context context) {
        super(context);
    }

    @Override
    protected void Init() {
        try {
            Class<?> clazz = _context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = clazz.getMethod("hasNotchInScreen");
            // Both methods are static, so the receiver passed to invoke is ignored.
            _hasNotch = (Boolean) method.invoke(clazz);

            if (_hasNotch) {
                method = clazz.getMethod("getNotchSize");
                int[] wh = (int[]) method.invoke(clazz);
                if (null != wh && wh.length == 2) {
                    // Index 1 is kept as the height; a null or wrong-length array leaves it 0.
                    _notchHeight = wh[1];
                }
            }
        } catch (Exception e) {
            Log.e("Notch", e.toString());
        }

        _isInit = true;
    }
}
