/*
 * Uncaught-exception handler that only logs the failing thread's name and exception message under
 * the video player tag.
 */
package app.media;

import android.util.Log;

public final class VideoPlayerExceptionLogger implements Thread.UncaughtExceptionHandler {
    public VideoPlayerExceptionLogger() {
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("Handoff-VideoPlayer", "t.getName():" + t.getName() + "  e.getMessage():" + e.getMessage());
    }
}
