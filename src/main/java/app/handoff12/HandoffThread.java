/*
 * Provides one lazily started, process-wide HandlerThread named HandoffThread and hands out its
 * Looper.
 */
package app.handoff12;

import android.os.HandlerThread;
import android.os.Looper;

public final class HandoffThread extends HandlerThread {
    public static HandoffThread instance;

    public HandoffThread() {
        super("HandoffThread");
    }

    /**
     * Creation and start happen under the class lock, so concurrent first callers share one
     * thread. getLooper is called outside the lock and waits until the thread has prepared its
     * looper.
     */
    public static Looper ensureLooper() {
        HandoffThread handoffThread;
        synchronized (HandoffThread.class) {
            if (instance == null) {
                instance = new HandoffThread();
                instance.start();
            }
            handoffThread = instance;
        }
        return handoffThread.getLooper();
    }
}
