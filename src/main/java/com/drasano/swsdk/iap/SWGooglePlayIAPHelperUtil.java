package com.drasano.swsdk.iap;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the util of IAP library.
 */
public class SWGooglePlayIAPHelperUtil {

    ////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////

    // Swsdk class name
    private static final String SWSDK_CLASS_NAME = "com.drasano.swsdkapi.SwsdkAPI";

    // Is debug build or not
    private static boolean isDebug = false;

    ////////////////////////////////////////////////
    // Util methods
    ////////////////////////////////////////////////

    /**
     * Config debug mode or not.
     *
     * @param isDebug bool
     */
    public static void setIsDebug(boolean isDebug) {
        SWGooglePlayIAPHelperUtil.isDebug = isDebug;
    }

    /**
     * Call Logging method by reflection.
     *
     * @param log   log string
     * @param level log level
     */
    public static void callSwsdkLog(String log, LogLevel level) {
        // The host SDK is reached by reflection so this module does not need it at compile time.
        // If the class or method is missing, or the call throws, the message is logged locally
        // without the prefix.
        try {
            // Get class first
            Class<?> swsdkClass = Class.forName(SWSDK_CLASS_NAME);
            String logMessage = "IAP helper module, " + log;
            switch (level) {
                case DEBUG:
                // WARNING has no method of its own on the host side and is sent through debugLog.
                case WARNING: {
                    Method method = swsdkClass.getMethod("debugLog", String.class);
                    // The Class object is passed as the receiver, which reflection ignores for
                    // static methods, so the host methods must be static.
                    method.invoke(swsdkClass, logMessage);
                    break;
                }
                case INFO: {
                    Method method = swsdkClass.getMethod("infoLog", String.class);
                    method.invoke(swsdkClass, logMessage);
                    break;
                }
                case ERROR: {
                    Method method = swsdkClass.getMethod("errorLog", String.class);
                    method.invoke(swsdkClass, logMessage);
                    break;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // The swsdkClass may be not in the host app.
            debugLog(log, level);
        }
    }

    /**
     * Log debug info. Inner util method.
     *
     * @param log   log message
     * @param level log level
     */
    public static void debugLog(String log, LogLevel level) {
        // INFO is always logged. DEBUG, WARNING and ERROR are dropped unless setIsDebug(true) has
        // been called.
        if (level == LogLevel.DEBUG && isDebug) {
            Log.d(SWGooglePlayIAPHelper.TAG, log);
        } else if (level == LogLevel.INFO) {
            Log.i(SWGooglePlayIAPHelper.TAG, log);
        } else if (level == LogLevel.WARNING && isDebug) {
            Log.w(SWGooglePlayIAPHelper.TAG, log);
        } else if (level == LogLevel.ERROR && isDebug) {
            Log.e(SWGooglePlayIAPHelper.TAG, log);
        }
    }

    /**
     * List to JSON string
     * @param list in-app purchase list data from google play
     * @return json string
     */
    public static String listToJsonString(List<String> list){
        // Create a json array
        JSONArray array = new JSONArray();
        // Entries that do not parse as JSON objects are skipped, so the array can be shorter than
        // the list. An empty list gives "[]".
        for (String jsonString:list){
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Add element to array
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Log level.
     */
    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
