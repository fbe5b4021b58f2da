/*
 * Static logging helpers for the decision SDK that write every message under one fixed tag with
 * the caller's tag as a prefix, plus a reflective system-property reader. logLevel is set to 0
 * once at class load.
 */
package app.decision;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class DecisionLog {
    private static final String LOG_TAG = "DecisionServiceSdk";
    public static final int logLevel;

    static {
        logLevel = 0;
        // The comparison result is not used.
        ("CN".equals(getSystemProperty("ro.product.locale.region", "CN")) ? "3" : "5")
                .equals(getSystemProperty("ro.logsystem.usertype", "0"));
    }

    /**
     * Calls the static-style get(key, default) on a fresh SystemPropertiesEx instance via
     * reflection; the default comes back when the class or method is missing, the call fails, or
     * the result is not a non-empty String.
     */
    public static String getSystemProperty(String key, String defaultVal) {
        String finalVal = defaultVal;
        try {
            Class<?> systemPropClass = Class.forName("com.huawei.android.os.SystemPropertiesEx");
            Object propValue = systemPropClass.getDeclaredMethod("get",
                    String.class, String.class)
                    .invoke(systemPropClass.newInstance(), key, defaultVal);
            if (propValue instanceof String) {
                String retrievedValue = (String) propValue;
                if (!TextUtils.isEmpty(retrievedValue)) {
                    finalVal = retrievedValue;
                }
            }
        } catch (ClassNotFoundException | InstantiationException
                | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            Log.e(LOG_TAG, "SystemProperties get Error.");
        }
        return finalVal;
    }

    /**
     * Error, warn and info all log under LOG_TAG as "tag: message", so for example logError("X",
     * "y") prints "X: y".
     */
    public static void logError(String tag, String message) {
        Log.e(LOG_TAG, tag + ": " + message);
    }

    public static void logWarn(String tag, String message) {
        Log.w(LOG_TAG, tag + ": " + message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(LOG_TAG, tag + ": " + message);
    }
}
