/*
 * Runs as a foreground service that shows the Notification passed in the EXTRA_NOTIFICATION extra
 * under the id from EXTRA_NOTIFICATION_ID, and mirrors its own lifetime in NotificationHelper's
 * channelCreated flag.
 */
package com.huawei.pcassistant.collaboration.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import util.LogUtils;

public class ControlPanelService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationHelper.getInstance().channelCreated = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Flag 1 is STOP_FOREGROUND_REMOVE, so the foreground notification is removed as well.
        stopForeground(1);
        NotificationHelper.getInstance().channelCreated = false;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing notification stops the service instead of entering the
        // foreground.
        if (intent == null) {
            stopSelf();
            LogUtils.logInfo("Handoff-ControlPanelService", "intent is null");
            return super.onStartCommand(null, flags, startId);
        }
        Notification notification = (Notification) CollaborationUtils.readParcelableExtra(intent, "EXTRA_NOTIFICATION");
        if (notification == null) {
            stopSelf();
            LogUtils.logInfo("Handoff-ControlPanelService", "notification is null");
            return super.onStartCommand(intent, flags, startId);
        }
        int notifyId = CollaborationUtils.readIntExtra(intent, "EXTRA_NOTIFICATION_ID", 0);
        LogUtils.logInfo("Handoff-ControlPanelService", "notifyId = " + notifyId);
        // Each start that carries a notification calls startForeground again with the given id and
        // notification.
        startForeground(notifyId, notification);
        return super.onStartCommand(intent, flags, startId);
    }
}
