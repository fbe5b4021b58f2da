/*
 * Provides one lazily created uncaught-exception handler, built with double-checked locking on the
 * class object and a volatile field. It only logs the thread name and the throwable message; it
 * neither rethrows nor ends the process.
 */
package app.onehop;

import android.util.Log;

import util.LogUtils;

public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static volatile ThreadExceptionHandler instance;

    public static ThreadExceptionHandler getInstance() {
        if (instance == null) {
            synchronized (ThreadExceptionHandler.class) {
                if (instance == null) {
                    instance = new ThreadExceptionHandler();
                }
            }
        }
        return instance;
    }

    public ThreadExceptionHandler() {
        LogUtils.logInfo("handoff-UncaughtExceptHdler", "OnehopThreadUncaughtExceptionHandler-new");
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // A null thread or throwable is printed as null rather than causing a failure.
        String message = "uncaughtException: thr_name:" + (thread != null ? thread.getName() : null) + "throwable:" + (throwable != null ? throwable.getMessage() : null);
        Log.e("handoff-UncaughtExceptHdler", message);
    }
}
