/*
 * Picks one notch detector per init call, from the API level first and the manufacturer string
 * second, and keeps it in a static field that both static getters read. Before init, or when no
 * type matches, the getters return false and 0.
 */
package com.fendenia.notch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class NotchUtils {

    enum NotchType {
        NONE,
        AndroidP,
        HuaWei,
        XiaoMi,
        OPPO,
        VIVO
    }

    private static NotchBase base;

    public static void init(Context context)
    {
        NotchType type = getNotchType();
        // NONE matches no case, so base keeps whatever it held, null before the first init.
        switch (type){
            case AndroidP:
                base = new NotchAndroidP(context);
                break;
            case HuaWei:
                base = new NotchHuaWei(context);
                break;
            case XiaoMi:
                base = new NotchXiaoMi(context);
                break;
            case OPPO:
                base = new NotchOppo(context);
                break;
            case VIVO:
                base = new NotchVivo(context);
                break;
        }
    }

    public static boolean hasNotch()
    {
        if (null != base) {
            return base.hasNotch();
        }

        return false;
    }

    public static int getNotchHeight()
    {
        if (null != base) {
            return base.getNotchHeight();
        }

        return 0;
    }

    private static NotchType getNotchType()
    {
        // This check wins on any device at P or later, whatever its manufacturer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return NotchType.AndroidP;
        }

        // Locale.ROOT keeps the upper-casing independent of the user's locale, so the contains
        // checks below compare stable text; the first match in this order wins.
        String upperManufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        Log.i("Notch", "upperManufacturer:" + upperManufacturer);
        if (upperManufacturer.contains("HUAWEI")) {
            return NotchType.HuaWei;
        } else if (upperManufacturer.contains("XIAOMI")) {
            return NotchType.XiaoMi;
        } else if (upperManufacturer.contains("OPPO")) {
            return NotchType.OPPO;
        } else if (upperManufacturer.contains("VIVO")) {
            return NotchType.VIVO;
        }

        return NotchType.NONE;
    }
}
