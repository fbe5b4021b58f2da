/*
 * Wraps one thread pool for transfer work, reached through SingletonHolder. execute builds the
 * pool on demand and shutdown discards it, so work can be submitted again after a shutdown.
 */
package app.device;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TransferThreadPoolManager {
    public ThreadPoolExecutor executor;

    public TransferThreadPoolManager() {
        if (executor == null) {
            // With an unbounded queue the pool never grows past its 5 core threads, because extra
            // threads start only when the queue is full. Core timeout lets idle threads end after
            // 120 seconds.
            executor = new ThreadPoolExecutor(5, 10, 120000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            executor.allowCoreThreadTimeOut(true);
        }
    }

    public static final class SingletonHolder {
        public static final TransferThreadPoolManager INSTANCE = new TransferThreadPoolManager();
    }

    public final synchronized void execute(Runnable runnable) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(5, 10, 120000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            executor.allowCoreThreadTimeOut(true);
        }
        executor.execute(runnable);
    }

    public final synchronized void shutdown() {
        if (executor != null) {
            try {
                // Interrupts running tasks and drops queued ones, then waits at most 500 ms. The
                // finally block nulls the executor even on interrupt, so the next execute starts a
                // fresh pool.
                executor.shutdownNow();
                executor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e("HandOff-TransferThreadPoolManager", "thread pool interrupt exception");
            } finally {
                executor = null;
            }
        }
    }
}
