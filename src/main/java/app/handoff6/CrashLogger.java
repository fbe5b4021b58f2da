package app.handoff6;

import android.util.Log;

/**
 * Logs a fixed message together with the thread name and the throwable.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable th) {
        Log.e("Handoff-SystemControlManager", "uncaughtException in " + (thread != null ? thread.getName() : "null"), th);
    }
}
