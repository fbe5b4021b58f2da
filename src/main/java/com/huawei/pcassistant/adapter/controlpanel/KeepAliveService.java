/*
 * Keeps the service in the foreground with a notification passed in by the starting intent. The
 * first valid start promotes the service with startForeground and reports the
 * START_FOREGROUND_CAPSULE node to BusinessParallelManager. Later starts only repost the
 * notification through NotificationManager. The shared KeepAliveState.isForeground flag records
 * which case applies and is reset to false in onCreate and onDestroy.
 */
package com.huawei.pcassistant.adapter.controlpanel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;

import util.LogUtils;

import capsule.KeepAliveState;

public class KeepAliveService extends Service {
    public NotificationManager notificationManager;

    @Override
    public final void onCreate() {
        LogUtils.logInfo("KeepAliveService", "onCreate");
        super.onCreate();
        // A fresh instance is not yet in the foreground; a true value left over from an earlier
        // instance would make the next start skip startForeground.
        KeepAliveState.getInstance().isForeground = false;
        Object service = OneHopApplication.themeContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service instanceof NotificationManager) {
            notificationManager = (NotificationManager) service;
        } else {
            Log.e("KeepAliveService", "get NotificationManager error");
            notificationManager = null;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo("KeepAliveService", "onStartCommand");
        // A null intent or a missing notification stops the service at once, and nothing is shown.
        if (intent == null) {
            stopSelf();
            LogUtils.logInfo("KeepAliveService", "intent is null");
            return super.onStartCommand(intent, flags, startId);
        }
        Notification notification =
                (Notification) CollaborationUtils.readParcelableExtra(intent, "EXTRA_NOTIFICATION");
        if (notification == null) {
            stopSelf();
            LogUtils.logInfo("KeepAliveService", "notification is null");
            return super.onStartCommand(intent, flags, startId);
        }
        // Id 0 is used when the extra is absent.
        int notificationId = CollaborationUtils.readIntExtra(intent, "EXTRA_NOTIFICATION_ID", 0);
        LogUtils.logInfo("KeepAliveService", "notification id is:" + notificationId);
        // Once in the foreground, the notification is reposted under the given id, so reusing the
        // same id updates it in place. This step is skipped when the NotificationManager lookup
        // failed in onCreate.
        if (KeepAliveState.getInstance().isForeground) {
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        } else {
            startForeground(notificationId, notification);
            // Clearing waitingForeground and notifying the task node happen only on the first
            // promotion, not on later updates.
            KeepAliveState.getInstance().waitingForeground = false;
            BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.START_FOREGROUND_CAPSULE, true);
        }
        KeepAliveState.getInstance().isForeground = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo("KeepAliveService", "onDestroy");
        KeepAliveState.getInstance().isForeground = false;
        super.onDestroy();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
