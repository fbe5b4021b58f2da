/*
 * Uncaught-exception handler that only logs the failing thread's name and the exception message
 * under the media writer tag.
 */
package app.media;

import android.util.Log;

public final class MuxerExceptionLogger implements Thread.UncaughtExceptionHandler {
    public MuxerExceptionLogger() {
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("Handoff-MediaWriter", "t.getName():" + t.getName() + "e.getMessage():" + e.getMessage());
    }
}
