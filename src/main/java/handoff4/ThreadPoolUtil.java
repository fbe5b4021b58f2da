/*
 * Owns two executors behind a lazily built singleton: a general pool, and a single-thread executor
 * that runs tasks one after another in submission order. execute and executeSingle create their
 * executor on demand, so the pools come back after shutdown. postWrite and writeData send a TLV
 * item on a ModelChannel, moving the send off the main thread when called from it.
 */
package handoff4;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;
import util.LogUtils;

public final class ThreadPoolUtil {
    private static final String TAG = "Handoff-ThreadPoolUtil";

    public ThreadPoolExecutor executor;

    public ThreadPoolExecutor singleExecutor;

    // 单例的内部类，如果没有被调用不会初始化
    public static final class InstanceHolder {
        /**
         * Built on first access to InstanceHolder through JVM class initialization, which runs
         * once even when several threads arrive together.
         */
        public static final ThreadPoolUtil INSTANCE = new ThreadPoolUtil();
    }

    public ThreadPoolUtil() {
        if (executor == null) {
            // Five core threads, at most ten, idle timeout 2 * 60 * 1000 = 120000 ms; because the
            // queue is unbounded, extra tasks wait in the queue once five threads are busy rather
            // than starting more threads.
            executor =
                    new ThreadPoolExecutor(
                            5, 10, 2L * 60L * 1000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            // Lets core threads end too after two idle minutes, so an idle pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
        }
        if (singleExecutor == null) {
            singleExecutor =
                    new ThreadPoolExecutor(
                            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }

    /**
     * Not synchronized: the send runs on the calling thread, and a null channel or null data is
     * logged and dropped.
     */
    public final void writeData(ModelChannel mModelChannel, TlvItem data) {
        if (mModelChannel == null) {
            Log.e(TAG, "mModelChannel is null");
            return;
        }
        if (data == null) {
            Log.e(TAG, "data is null");
            return;
        }
        LogUtils.logInfo(TAG, "start write : mParcelableId = " + data.getTag());
        mModelChannel.send(data);
        LogUtils.logInfo(TAG, "sendMessage : mParcelableId = " + data.getTag());
    }

    /**
     * The general pool is stopped with shutdownNow, which interrupts running tasks and discards
     * queued ones, while the single executor gets shutdown so queued tasks may still run; each
     * wait is capped at 500 ms before the field is cleared.
     */
    public final synchronized void shutdown() {
        if (executor != null) {
            try {
                executor.shutdownNow();
                executor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Log.e(TAG, "thread pool interrupt exception");
            }
            executor = null;
        }

        if (singleExecutor != null) {
            singleExecutor.shutdown();
            try {
                singleExecutor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Log.e(TAG, "thread pool interrupt exception");
            }
            singleExecutor = null;
        }
    }

    /**
     * This method, execute and shutdown all lock the instance, so a task cannot be submitted while
     * shutdown is tearing an executor down.
     */
    public final synchronized void executeSingle(Runnable call) {
        if (singleExecutor == null) {
            singleExecutor =
                    new ThreadPoolExecutor(
                            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        singleExecutor.execute(call);
    }

    public final synchronized void execute(Runnable call) {
        if (executor == null) {
            executor =
                    new ThreadPoolExecutor(
                            5, 10, 2L * 60L * 1000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
        executor.execute(call);
    }

    public final void postWrite(ModelChannel mModelChannel, TlvItem data) {
        // On the main looper thread the send is queued to the general pool and may run after this
        // method returns; on any other thread it runs inline.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            execute(() -> writeData(mModelChannel, data));
        } else {
            writeData(mModelChannel, data);
        }
    }
}
