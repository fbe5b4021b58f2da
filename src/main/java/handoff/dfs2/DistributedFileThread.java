/*
 * Lazily creates and starts one shared named HandlerThread, and returns its looper so callers
 * share one background thread.
 */
package handoff.dfs2;

import android.os.HandlerThread;
import android.os.Looper;

public final class DistributedFileThread extends HandlerThread {
    public static DistributedFileThread instance;

    public DistributedFileThread() {
        super("HandoffDistributedFileThreadNew");
    }

    public static Looper obtainLooper() {
        synchronized (DistributedFileThread.class) {
            if (instance == null) {
                instance = new DistributedFileThread();
                instance.start();
            }
        }
        // getLooper waits until the started thread has prepared its looper.
        return instance.getLooper();
    }
}
