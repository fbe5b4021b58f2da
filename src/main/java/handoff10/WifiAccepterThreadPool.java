/*
 * Keeps one process-wide instance holding a thread pool executor that deinit can shut down.
 * getInstance uses double-checked locking on the volatile instance field, so concurrent first
 * calls still create only one instance. The shared thread factory names threads with an increasing
 * counter and installs a common uncaught-exception handler. deinit stops the executor's tasks,
 * waits briefly and clears the field, so a later deinit only logs a warning.
 */
package handoff10;

import android.util.Log;

import app.handoff2.TextHelper;
import app.onehop.ThreadExceptionHandler;
import util.LogUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// Lazily created singleton holding the WiFi accepter thread pool.
public final class WifiAccepterThreadPool {
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        // Starts at 1 and is shared by every thread this factory makes, so names run
        // WifiAccThreadPool-1, -2 and so on and are never reused, even after deinit.
        public final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            String threadName = TextHelper.startBuilder("WifiAccThreadPool-")
                .append(counter.getAndIncrement()).toString();
            LogUtils.logInfo("handoff-WifiAccepterThreadPool", "newThread " + threadName);
            Thread t = new Thread(r, threadName);
            t.setUncaughtExceptionHandler(ThreadExceptionHandler.getInstance());
            return t;
        }
    };
    /**
     * volatile so a thread that sees a non-null value in the unlocked check also sees a fully
     * built object.
     */
    public static volatile WifiAccepterThreadPool instance = null;
    public ThreadPoolExecutor executor;

    public WifiAccepterThreadPool() {
        LogUtils.logInfo("handoff-WifiAccepterThreadPool", "WifiAccepterThreadPool-new");
    }

    public static WifiAccepterThreadPool getInstance() {
        if (instance == null) {
            synchronized (WifiAccepterThreadPool.class) {
                if (instance == null) {
                    instance = new WifiAccepterThreadPool();
                }
            }
        }
        return instance;
    }

    public synchronized void deinit() {
        if (executor == null) {
            Log.w("handoff-WifiAccepterThreadPool", "deinit: mThreadPool is null");
            return;
        }
        LogUtils.logInfo("handoff-WifiAccepterThreadPool", "deinit");
        try {
            // shutdownNow interrupts running tasks, and awaitTermination waits at most 500 ms. The
            // field is cleared whether the tasks finished or the wait was interrupted.
            executor.shutdownNow();
            executor.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e("handoff-WifiAccepterThreadPool", "thread pool interrupt exception");
        }
        executor = null;
    }
}
