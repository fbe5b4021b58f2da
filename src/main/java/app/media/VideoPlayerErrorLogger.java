/*
 * Uncaught-exception handler that logs the thread name and exception message under the video
 * player tag, then returns.
 */
package app.media;

import android.util.Log;

public final class VideoPlayerErrorLogger implements Thread.UncaughtExceptionHandler {
    public VideoPlayerErrorLogger() {
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("Handoff-VideoPlayer", "t.getName():" + t.getName() + "  e.getMessage():" + e.getMessage());
    }
}
