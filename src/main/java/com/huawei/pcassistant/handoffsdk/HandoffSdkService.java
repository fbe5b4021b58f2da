/*
 * Serves as a short-lived started service and as a bind target for app-life tracking. Each start
 * makes sure a low-importance channel and a cached notification exist, enters the foreground with
 * that notification, leaves the foreground at once and stops that start. Bind, rebind and unbind
 * report this service's context to AppLifeManager as active, active and inactive.
 */
package com.huawei.pcassistant.handoffsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;

import app.onehop.AppLifeManager;

import util.LogUtils;

import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

public class HandoffSdkService extends Service {
    public Notification notification;

    @Override
    public final void onCreate() {
        LogUtils.logInfo("HandoffSdkService", "HandoffSdkService onCreate");
        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is built on the first start and reused by every later start.
        if (notification == null) {
            String channelId = "handoff_channel_default";
            String channelDescription = getResources().getString(R.string.notification_type_default);
            // 创建默认的渠道
            NotificationChannel defaultChannel
                    = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
            Object object = getSystemService(Context.NOTIFICATION_SERVICE);
            // If the system service is not a NotificationManager, channel creation is skipped and
            // the notification is still built.
            if (object instanceof NotificationManager) {
                NotificationManager manager = (NotificationManager) object;
                manager.createNotificationChannel(defaultChannel);
            }
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            Notification build = notificationHelper.createBaseBuilder().build();
            notification = build;
        }
        // Entering and then leaving the foreground with removal set to true clears the
        // notification. stopSelf(startId) stops only when no newer start has arrived, and
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        startForeground(110, notification);
        stopForeground(true);
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent bindIntent) {
        LogUtils.logInfo("HandoffSdkService", "onBind");
        AppLifeManager appLifeManager = AppLifeManager.getInstance();
        appLifeManager.updateContextState(this, true);
        // The plain Binder exposes no methods, because binding exists only to drive the
        // context-state updates.
        return new Binder();
    }

    /**
     * 在onBind之后调用
     *
     * @param unBindIntent intent
     * @return bool
     */
    @Override
    public final boolean onUnbind(Intent unBindIntent) {
        LogUtils.logInfo("HandoffSdkService", "onUnBind");
        AppLifeManager appLifeManager = AppLifeManager.getInstance();
        appLifeManager.updateContextState(this, false);
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public final void onRebind(Intent rebindIntent) {
        LogUtils.logInfo("HandoffSdkService", "onRebind");
        AppLifeManager.getInstance().updateContextState(this, true);
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo("HandoffSdkService", "HandoffSdkService onDestroy");
        super.onDestroy();
    }
}
