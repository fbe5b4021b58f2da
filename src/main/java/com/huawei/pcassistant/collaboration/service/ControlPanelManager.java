/*
 * Holds the phone-to-PC control panel's shared state in one eagerly created singleton: connection,
 * recording, panel and window flags, a listener list and a read/write lock pair. reportEvent wraps
 * an event type in a report entry and hands it to the reporter's handler. refreshPanel asks a
 * running panel to reload by sending a permission-protected broadcast through the context captured
 * at construction.
 */
package com.huawei.pcassistant.collaboration.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.handoff10.CallChannelControl;
import com.huawei.pcassistant.collaboration.util.bdreport.PhonePcPanelReportEntry;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.handoff.dfx.BdReporter;

public final class ControlPanelManager {
    /**
     * Built eagerly at class load, so OneHopApplication.themeContext is read once then; if it is
     * null at that moment, context stays null for this instance's whole life.
     */
    public static ControlPanelManager instance = new ControlPanelManager();

    public final Context context;

    public CallChannelControl callback;

    public boolean connected = false;

    public boolean recording = false;

    public boolean controlPanelRunning = false;

    public boolean multiScreenWindowOpen = false;

    public boolean paused;

    public int status;

    public boolean enabled = true;

    public final ArrayList listeners = new ArrayList<>();

    public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public final Lock readLock;

    public final Lock writeLock;

    public ControlPanelManager() {
        // The context is read only here and, being final, is never reassigned;
        // sendVideoSwitchBroadcast checks it for null on every call.
        this.context = OneHopApplication.themeContext;
        // Both views come from the same rwLock, so a holder of writeLock excludes all readLock
        // holders and the reverse.
        this.readLock = this.rwLock.readLock();
        this.writeLock = this.rwLock.writeLock();
    }

    // Posts the entry to the reporter's handler, or re-creates the handler when it is missing.
    public final void reportEvent(PhonePcPanelReportEntry.EventType eventType) {
        PhonePcPanelReportEntry reportEntry = new PhonePcPanelReportEntry();
        reportEntry.eventType = eventType;
        Objects.requireNonNull(BdReporter.getInstance());
        Handler reportHandler = BdReporter.reportHandler;
        if (reportHandler != null) {
            // The message uses what-code 84 and carries the entry as its object; sendToTarget only
            // enqueues it, so the caller does not wait for the report to be handled.
            reportHandler.obtainMessage(84, reportEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportPhonePcPanelEvent: sReportHandler is null");
            // Only the handler is rebuilt; this entry is not queued again, so this one event is
            // not reported.
            BdReporter.initReportHandler();
        }
    }

    public final void sendVideoSwitchBroadcast() {
        if (context == null) {
            Log.e("Handoff-ControlPanelManager", "sendBroadcastCheckVideoSwitch: context is null");
            return;
        }
        Intent intent = new Intent("com.android.server.action.COLLABORATION_VIDEO_SWITCH");
        // Only receivers holding the given permission get the intent, and it carries no extras, so
        // they learn only that a video switch check is asked for.
        context.sendBroadcast(intent, "com.huawei.pcassistant.permission.VIDEO_SWITCH");
    }

    // Has a running panel re-read its state (media source/sink radio).
    public final void refreshPanel() {
        if (controlPanelRunning) {
            sendVideoSwitchBroadcast();
        }
    }

    /**
     * Single-method callback that delivers one string result.
     */
    public static interface ValueCallback {
        void onValue(String value);
    }
}
