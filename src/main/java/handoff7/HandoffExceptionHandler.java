/*
 * Logs only the message of an uncaught thread exception under PowerKitManager's tag, then returns
 * without rethrowing.
 */
package handoff7;

import android.util.Log;

public final class HandoffExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e(PowerKitManager.TAG, "HandoffMonitorManager init,err:" + e.getMessage());
    }
}
