/*
 * Posts, finds and cancels one status-bar notice identified by a fixed tag and the id 19088760.
 * startNotification fetches NotificationManager from its Context on first use. Until that has
 * happened, hasNotification reports false and cancelNotification does nothing. getInstance creates
 * the shared instance with double-checked locking.
 */
package handoff.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.handoff.connect.RemoteConnectDevice;
import com.huawei.pcassistant.R;
import util.LogUtils;

public final class NotificationController {
    public static final Object lock = new Object();
    /**
     * volatile makes a thread that skips the lock see a fully constructed instance.
     */
    public static volatile NotificationController instance;
    public HandoffContext context;
    public NotificationManager notificationManager;

    public static NotificationController getInstance() {
        // The first check skips locking once the instance exists; the second stops two threads
        // that both saw null from creating two instances.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NotificationController();
                }
            }
        }
        return instance;
    }

    public final void cancelNotification() {
        if (hasNotification()) {
            // The tag and id must match the ones passed to notify, or the cancel has no effect.
            notificationManager.cancel("handoff-NotificationController", 19088760);
            LogUtils.logInfo("handoff-NotificationController", "cancel notification");
            return;
        }
        LogUtils.logInfo("handoff-NotificationController", "notification is not exist");
    }

    public final boolean hasNotification() {
        LogUtils.logInfo("handoff-NotificationController", "isExistNotification");
        NotificationManager manager = notificationManager;
        if (manager == null) {
            Log.e("handoff-NotificationController", "mNotificationManager is null");
            return false;
        }
        // getActiveNotifications returns only this app's notifications.
        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
        if (activeNotifications == null) {
            Log.e("handoff-NotificationController", "statusBarNotifications is null");
            return false;
        }
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            // The match is on id alone, so any of this app's notifications with this id counts,
            // whatever its tag.
            if (statusBarNotification.getId() == 19088760) {
                return true;
            }
        }
        return false;
    }
    /**
     * Shows the "device detected" notice while the screen is locked, under the tag and id that
     * cancelNotification and hasNotification look for. Clicking it sends NOTIFICATION_CLICK with
     * the device address, as the PC connect notice does.
     */
    public final void startNotification(RemoteConnectDevice device, Context ctx) {
        LogUtils.logInfo("handoff-NotificationController", "startNotification");
        // The manager is cached on the first call that has a context, and later calls reuse it.
        if (notificationManager == null && ctx != null) {
            Object service = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service instanceof NotificationManager) {
                notificationManager = (NotificationManager) service;
            }
        }
        // Without a device, a context or a manager, nothing is posted.
        if (device == null || ctx == null || notificationManager == null) {
            Log.e("handoff-NotificationController", "remoteDevice or mNotificationManager is null");
            return;
        }
        // The channel is created on every call; an existing channel with this id is kept as it is.
        NotificationChannel channel = new NotificationChannel("NotificationFactory", "NotificationController",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        Intent intent = new Intent("com.huawei.iconnect.action.NOTIFICATION_CLICK");
        intent.putExtra("deviceid", device.deviceAddress);
        // Limiting the broadcast to this app's package keeps other apps from receiving the device
        // address.
        intent.setPackage(ctx.getPackageName());
        // The title fills device.typeName into its format string. setOngoing keeps the notice from
        // being swiped away, while setAutoCancel removes it when tapped.
        Notification notification = new Notification.Builder(ctx, "NotificationFactory")
                .setSmallIcon(R.drawable.ic_iconnect_logo)
                .setContentTitle(ctx.getResources().getString(R.string.title_text_detect, device.typeName))
                .setContentText(ctx.getResources().getString(R.string.notification_content_text))
                .setAutoCancel(true).setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getBroadcast(ctx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Reusing the same tag and id replaces a notice that is already shown instead of adding a
        // second one.
        notificationManager.notify("handoff-NotificationController", 19088760, notification);
        LogUtils.logInfo("handoff-NotificationController", "notify success");
    }
}
