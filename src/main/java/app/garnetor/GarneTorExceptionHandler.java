/*
 * Handles uncaught exceptions by logging the thread name and throwable message under the
 * GarneTorManager tag; it neither rethrows nor ends the process.
 */
package app.garnetor;

import android.util.Log;


public final class GarneTorExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String message = "thread name:" + thread.getName() + ",error msg:" + throwable.getMessage();
        Log.e("handoff-GarneTorManager", message);
    }
}
