/*
 * Provides one lazily started handler thread shared by the trigger handlers and adapters, so their
 * messages run in order on a single thread.
 */
package app.trigger;

import android.os.HandlerThread;
import android.os.Looper;

public final class TriggerThread extends HandlerThread {

    public static TriggerThread instance;

    public TriggerThread() {
        super("TriggerThread");
    }

    // Lazily starts the shared trigger thread and returns its looper.
    public static Looper obtainLooper() {
        HandlerThread thread;
        synchronized (TriggerThread.class) {
            if (TriggerThread.instance == null) {
                instance = new TriggerThread();
                instance.start();
            }
            thread = TriggerThread.instance;
        }
        // HandlerThread.getLooper waits until the started thread has prepared its looper.
        return thread.getLooper();
    }
}
