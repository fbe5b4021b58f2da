package com.huawei.pcassistant.common.util;

import util.LogUtils;

/**
 * Logging entry of the common modules; writes through LogUtils, so the app's log switches apply.
 */
public final class HandoffLogger {
    private HandoffLogger() {
    }

    public static void debug(String tag, String msg) {
        LogUtils.logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        LogUtils.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        LogUtils.logError(tag, msg);
    }
}
