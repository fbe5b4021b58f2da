// Stand-in for the vendor DMSDP SDK's log helper (not available off the phone): passes the lines to the app's log.
package com.huawei.dmsdpsdk;

import util.LogUtils;

public final class AdapterLog {
    private AdapterLog() {
    }

    public static void info(String tag, String msg) {
        LogUtils.logInfo(tag, msg);
    }

    public static void error(String tag, String msg) {
        LogUtils.logError(tag, msg);
    }

    public static void logError(String tag, String msg) {
        LogUtils.logError(tag, msg);
    }
}
