/*
 * Logs a fixed error under the VeldaLinController tag when a disconnect thread dies; the throwable
 * itself is not logged.
 */
package com.huawei.pcassistant.continuity.veldalin;

import android.util.Log;


public final class DisconnectExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String tag = VeldaLinController.TAG;
        Log.e(tag, "thread exception: disconncetDevice task failed");
    }
}
