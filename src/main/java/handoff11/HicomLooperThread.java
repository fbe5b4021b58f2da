/*
 * Lazily starts one shared HandlerThread and hands out its Looper, creating it under a class lock
 * so concurrent callers share a single thread.
 */
package handoff11;

import android.os.HandlerThread;
import android.os.Looper;

public final class HicomLooperThread extends HandlerThread {

    public static HicomLooperThread instance = null;

    public HicomLooperThread() {
        super("HicomThread");
    }

    public static Looper obtainLooper() {
        HandlerThread thread;
        synchronized (HicomLooperThread.class) {
            if (instance == null) {
                instance = new HicomLooperThread();
                instance.start();
            }
            thread = instance;
        }
        // getLooper is called outside the lock. It blocks until the new thread has prepared its
        // looper.
        return thread.getLooper();
    }
}
