/*
 * Logs the thread name and message of any exception escaping a send thread; SendFileTask.run
 * installs it.
 */
package app.handoff2;

import android.util.Log;

public final class SendExceptionHandler implements Thread.UncaughtExceptionHandler {
    public SendExceptionHandler() { }
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("Handoff-FileDataTransportUtil", "thread: " + t.getName() + "throwable: " + e.getMessage());
    }
}
