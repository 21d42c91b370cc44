/*
 * Detects a notch by passing the notch flag to a platform feature query loaded through reflection,
 * and assigns a fixed height of 32 when it reports true.
 */
package com.fendenia.notch;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class NotchVivo extends NotchBase {
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    public NotchVivo(Context context) {
        super(context);
    }

    @Override
    protected void Init() {
        try {
            Class<?> clazz = _context.getClassLoader().loadClass("android.util.FtFeature");
            Method method = clazz.getMethod("isFeatureSupport", int.class);
            // Any failure here, including unboxing a null result, leaves _hasNotch false and is
            // logged below.
            _hasNotch = (Boolean) method.invoke(clazz, VIVO_NOTCH);

            if (_hasNotch) {
                _notchHeight = 32;
            }
        } catch (Exception e) {
            Log.e("Notch", e.toString());
        }

        _isInit = true;
    }
}
