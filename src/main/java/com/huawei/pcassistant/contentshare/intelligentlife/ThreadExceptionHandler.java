/*
 * Logs the thread's name and the throwable's message, but no stack trace, when an installed thread
 * dies from an uncaught exception.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.util.Log;

public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("handoff-pcdeviceManager", "thread name:" + t.getName()
                + ",error msg:" + e.getMessage());
    }
}
