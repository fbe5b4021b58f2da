/*
 * Delivers reports on one background thread that starts on first use: ensureHandler creates the
 * shared ReporterThread and binds a ReporterHandler to its looper, and BdReportUtil posts entries
 * to that handler. The handler turns a ReportSource payload into its report string and hands it to
 * a HandlerConsumer.
 */
package com.huawei.pcassistant.adapter.util.bdreport;

import app.handoff2.TextHelper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.crash.HandlerConsumer;

import app.handoff.report.ReportSource;

/**
 * 故障上报助手
 *
 */
public final class BdReporter {

    public static volatile BdReporter.ReporterHandler handler;

    public static void ensureHandler() {
        if (handler != null) {
            return;
        }
        HandlerThread reporterThread;
        synchronized (ReporterThread.class) {
            if (ReporterThread.instance == null) {
                ReporterThread.instance = new ReporterThread();
                ReporterThread.instance.start();
            }
            reporterThread = ReporterThread.instance;
        }
        // getLooper waits until the started thread has prepared its looper and gives null only if
        // the thread is not alive; handler then stays null, so callers must check it.
        if (reporterThread == null || reporterThread.getLooper() == null) {
            Log.e(ReporterHandler.TAG, "ReportHandler init failed, reporterThread or looper is null.");
            return;
        }
        handler = new BdReporter.ReporterHandler(reporterThread.getLooper());
    }

    /**
     * 故障上报处理线程
     */
    public static final class ReporterThread extends HandlerThread {

        public static volatile ReporterThread instance;

        public ReporterThread() {
            super("ReporterThread");
        }
    }

    /**
     * 故障上报线程的Handler
     */
    public static final class ReporterHandler extends Handler {
        public static final int DEFAULT_WHAT = 0;

        /**
         * log标记
         */
        private static final String TAG = "handoff-BdReporter";

        public ReporterHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            if (msg == null) {
                Log.e(TAG, "handle bdreporter message null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msgId:"), msg.what, TAG);
            // Payloads that are not a ReportSource, and sources returning an empty Optional, are
            // dropped without a log.
            if (msg.obj instanceof ReportSource) {
                ((ReportSource) msg.obj).toBdReportStr().ifPresent(new HandlerConsumer(msg, 12));
            }
        }
    }
}
