package report;

import util.LogUtils;

/**
 * Logs the stages of a connection (link, technology, stage) for tracing.
 */
public final class ConnectTracer {
    private static final String TAG = "ConnectTracer";

    private ConnectTracer() {
    }

    public static void trace(String link, String technology, String stage) {
        LogUtils.logInfo(TAG, link + " " + technology + " " + stage + " at " + System.currentTimeMillis());
    }
}
