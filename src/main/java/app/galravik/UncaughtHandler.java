/*
 * Logs one fixed line for exceptions escaping the sharing worker thread, without the throwable.
 */
package app.galravik;

import android.util.Log;

public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e(GalraVikManager.TAG, "uncaughtException");
    }
}
