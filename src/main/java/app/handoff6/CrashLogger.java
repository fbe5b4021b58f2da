/*
 * Handles a thread's uncaught exception by logging one fixed error line; the thread and throwable
 * are never recorded.
 */
package app.handoff6;

import android.util.Log;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable th) {
        Log.e("Handoff-SystemControlManager", "uncaughtException");
    }
}
