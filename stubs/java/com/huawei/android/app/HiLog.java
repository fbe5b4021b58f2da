// Stand-in for the vendor framework class com.huawei.android.app.HiLog (not available off the phone): the system's domain log, written here to android.util.Log.
package com.huawei.android.app;

import android.util.Log;

public class HiLog {
    public static int i(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        return Log.i(tag, format(format, args));
    }

    public static int e(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        return Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
