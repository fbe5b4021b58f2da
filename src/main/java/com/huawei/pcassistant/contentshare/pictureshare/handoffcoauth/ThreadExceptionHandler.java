/*
 * Logs the name of a thread that dies from an uncaught exception under the manager's tag; the
 * throwable itself is not logged.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import app.handoff2.TextHelper;

import android.util.Log;


public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String str = TextHelper.startBuilder("thread name:").append(t.getName()).toString();
        Log.e("HandoffCoAuthManagerNew", str);
    }
}
