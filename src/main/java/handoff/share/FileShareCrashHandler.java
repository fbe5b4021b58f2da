/*
 * An uncaught-exception handler that logs one fixed message and does not log the thread or the
 * throwable.
 */
package handoff.share;

import android.util.Log;

public final class FileShareCrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("Handoff-FileShareManager", "uncaughtException");
    }
}
