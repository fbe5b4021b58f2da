/*
 * Turns a start command into a broadcast. If PcDeviceManager is not ready, all notifications are
 * cleared and nothing is sent. Otherwise, when the intent carries a non-empty action, a broadcast
 * with that action and the notify id (default 0) goes to the starting intent's package. Binding is
 * not supported.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import util.LogUtils;

public class CheckCollaborationExistService extends Service {
    private static final String TAG = "Handoff-CheckCollaborationExistService";

    @Override
    public final int onStartCommand(Intent startIntent, int flags, int startId) {
        // The readiness check comes before the null-intent check, so notifications are cleared
        // even when no intent was delivered.
        if (!PcDeviceManager.getInstance().ready) {
            LogUtils.logInfo(TAG, "connection is disconnected");
            NotificationHelper.getInstance().clearAllNotifications();
            return super.onStartCommand(startIntent, flags, startId);
        }
        if (startIntent == null) {
            LogUtils.logInfo(TAG, "intent is null");
            return super.onStartCommand(null, flags, startId);
        }
        int notifyId = CollaborationUtils.readIntExtra(startIntent, "key_notify_id", 0);
        String action = CollaborationUtils.readStringExtra(startIntent, "key_broadcast_action");
        if (TextUtils.isEmpty(action)) {
            LogUtils.logInfo(TAG, "action is null");
            return super.onStartCommand(null, flags, startId);
        }
        LogUtils.logInfo(TAG, "send broadcast to notificationHelper, " + action);
        Intent intent = new Intent(action);
        intent.putExtra("key_notify_id", notifyId);
        // If the starting intent has no package, setPackage(null) leaves the broadcast
        // unrestricted.
        intent.setPackage(startIntent.getPackage());
        sendBroadcast(intent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
