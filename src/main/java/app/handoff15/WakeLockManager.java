/*
 * Keeps the PowerManager and a wake lock reference, and releases the lock while clearing that
 * reference.
 */
package app.handoff15;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import app.handoff11.AppLogger;

public final class WakeLockManager {

    private static final String LOG_TAG = "n0";

    public PowerManager pm = null;
    public PowerManager.WakeLock mWakeLock = null;

    public WakeLockManager(Context context) {
        AppLogger.info(LOG_TAG, "enter WakeLockManager constructor.");
        // A null context or a missing power service leaves pm null.
        if (null == context) {
            return;
        }
        Object tempObj = context.getSystemService(Context.POWER_SERVICE);
        if (null == tempObj || !(tempObj instanceof PowerManager)) {
            return;
        }
        pm = (PowerManager) tempObj;
    }

    public void releaseWakeLock() {
        if (mWakeLock == null) {
            Log.w(LOG_TAG, "releaseWakeLock: null mWakeLock");
            return;
        }
        // A lock that is not held keeps its reference. After a release, or a RuntimeException from
        // it, the field becomes null, so a second call only logs a warning.
        if (mWakeLock.isHeld()) {
            try {
                mWakeLock.release();
                mWakeLock = null;
            } catch (RuntimeException ex) {
                mWakeLock = null;
                Log.e(LOG_TAG, new StringBuilder().append("release wake lock: ").append(ex.getMessage()).toString());
            }
        }
    }

}
