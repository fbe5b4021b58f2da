/*
 * Logs the thread name and message of any exception that ends the file share worker thread,
 * without rethrowing.
 */
package handoff.share;

import android.util.Log;

import app.handoff2.TextHelper;

/**
 * Logs exceptions that escape the file share worker thread.
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Only the message is logged, not the stack trace.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        StringBuilder append = TextHelper.startBuilder("start thread:");
        append.append(thread.getName());
        append.append(" e:");
        append.append(throwable.getMessage());
        Log.w("Handoff-FileShareServer", append.toString());
    }
}
