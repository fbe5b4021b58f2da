/*
 * Logs any uncaught exception thrown on a thread it is installed on, recording the thread name and
 * exception message at error level without rethrowing.
 */
package handoff.garnetor2;

import android.util.Log;

import app.handoff2.TextHelper;

public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "handoff-GarnetorDeviceStateManager";

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG,
            TextHelper.startBuilder("thread name:").append(thread.getName()).append(",error msg:")
                .append(ex.getMessage()).toString());
    }
}
