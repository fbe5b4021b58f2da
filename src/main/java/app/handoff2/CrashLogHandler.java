/*
 * Logs any uncaught exception as one error line with the thread's name and the exception message
 * under the transport log tag, and does nothing else.
 */
package app.handoff2;

import android.util.Log;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread t, Throwable e) {
        String message = TextHelper.startBuilder("t.getName(): ").append(t.getName()).append(", e.getMessage(): ").append(e.getMessage())
                .toString();
        Log.e("HandoffFileTransportUtils", message);
    }
}
