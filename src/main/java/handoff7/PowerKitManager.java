/*
 * Keeps one process-wide PowerKitManager that records which package PowerKit reports as
 * foreground, plus the one before it. The PowerKit instance and sink are filled in from outside by
 * PowerKitInitTask. After that, ForegroundSink callbacks update both names under the manager's
 * monitor and then run an optional listener.
 */
package handoff7;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.pgmng.plug.PowerKit;

import app.handoff2.TextHelper;
import util.LogUtils;

public final class PowerKitManager {
    public static final String TAG =
        TextHelper.appendSimpleName(PowerKitManager.class, TextHelper.startBuilder("handoff--"));
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    public static volatile PowerKitManager instance = null;

    public PowerKit powerKit;
    public PowerKit.Sink sink;
    public String foregroundPackage = null;
    public String previousPackage = null;
    public Runnable foregroundListener = null;

    public static PowerKitManager getInstance() {
        if (instance == null) {
            synchronized (PowerKitManager.class) {
                if (instance == null) {
                    instance = new PowerKitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads under the same monitor the sink writes under, so callers see the latest stored name.
     */
    public final synchronized String getForegroundPackage() {
        return foregroundPackage;
    }

    public final class ForegroundSink implements PowerKit.Sink {

        public final void onStateChanged(int stateType, int resourceType, int pid, String message, int uid) {
            // Type 1 carries the new foreground package name in the message
            if (resourceType == 1) {
                synchronized (PowerKitManager.this) {
                    if (TextUtils.isEmpty(message)) {
                        Log.e(TAG, "Foreground package change message is empty.");
                    } else {
                        // Both names change only on a non-empty message, so an empty one keeps the
                        // current and previous packages as they were.
                        previousPackage = foregroundPackage;
                        foregroundPackage = message;
                        LogUtils.checkModuleLoggable(TAG);
                    }
                }
                // The listener runs outside the lock and also after an empty message was rejected.
                if (foregroundListener != null) {
                    foregroundListener.run();
                }
            }
        }
    }
}
