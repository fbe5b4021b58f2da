/*
 * Logs an uncaught exception at error level, with the dying thread's name and the throwable's
 * message, and does nothing else, so nothing is rethrown.
 */
package app.handoff2;

import android.util.Log;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("HandoffFileTransportUtils",
                TextHelper.startBuilder("thread:")
                    .append(thread.getName())
                    .append("throwable:")
                    .append(throwable.getMessage())
                    .toString());
        }
    }
