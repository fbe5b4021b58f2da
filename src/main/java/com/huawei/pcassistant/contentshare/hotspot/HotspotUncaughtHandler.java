/*
 * Uncaught-exception handler that logs the failing thread's name and the exception message as one
 * error line; it does not rethrow.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import app.handoff2.TextHelper;

import android.util.Log;

public final class HotspotUncaughtHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // A null exception message is appended as the text null by StringBuilder.
        String errorMsg = TextHelper.startBuilder("thread name:")
                .append(t.getName()).append(",error msg:")
                .append(e.getMessage())
                .toString();
        Log.e("Handoff-HotspotServerNew", errorMsg);
    }
}
