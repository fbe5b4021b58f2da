/*
 * Lazily created singleton that logs each non-null status it is given and does nothing else with
 * the data.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import collab.CollaborationStatusManager;
import util.LogUtils;

/**
 * Reports collaboration status changes.
 */
public final class EventReporter {
    private static final String TAG = "HANDoff-EventReporter";

    private static EventReporter instance;

    public static synchronized EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    public void reportStatus(CollaborationStatusManager.StatusData statusData) {
        if (statusData == null) {
            return;
        }
        // Holds the status object's lock while its text is built for the log, so code that changes
        // it under the same lock cannot interleave.
        synchronized (statusData) {
            LogUtils.logInfo(TAG, "reportStatus: " + statusData);
        }
    }
}
