/*
 * Uncaught-exception handler for the Wi-Fi helper thread; it logs only the dying thread's name,
 * not the exception.
 */
package app.handoff15;

import android.util.Log;

public final class ThreadExceptionLogger implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String message = new StringBuilder().append("thread name:").append(thread.getName()).toString();
        Log.e(DialogUtils.LOG_TAG, message);
    }
}
