/*
 * Keeps one shared record of the latest connect stage and the time it was reached, created lazily
 * under double-checked locking.
 */
package stats;

import android.os.SystemClock;

import util.LogUtils;

/**
 * The stage the current PC connection reached and when (SystemClock.elapsedRealtime), for the
 * connection logs.
 */
public final class ConnectStats {
    private static final String TAG = "Handoff-ConnectStats";

    private static volatile ConnectStats instance;

    public int stage;

    public long stageTime;

    private ConnectStats() {
    }

    public static ConnectStats getInstance() {
        if (instance == null) {
            synchronized (ConnectStats.class) {
                if (instance == null) {
                    instance = new ConnectStats();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so stage and stageTime are written as a pair; elapsedRealtime keeps counting
     * through deep sleep and is not changed by wall-clock adjustments.
     */
    public synchronized void record(int newStage) {
        stage = newStage;
        stageTime = SystemClock.elapsedRealtime();
        LogUtils.logInfo(TAG, "connect stage " + newStage + " at " + stageTime);
    }
}
