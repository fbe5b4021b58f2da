package logging;

import util.LogUtils;

/**
 * Log calls of the language plugin, passed on to the app's LogUtils. A throwable is logged by its
 * class and message only, never with its stack.
 */
public final class Logger {
    private Logger() {
    }

    public static void info(String tag, String msg) {
        LogUtils.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.logWarn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        LogUtils.logWarn(tag, msg + ": " + throwable.getClass().getSimpleName() + " " + throwable.getMessage());
    }

    public static void error(String tag, String msg) {
        LogUtils.logError(tag, msg);
    }
}
