package handoff.notification2;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import util.LogUtils;

public final class NotificationController {
    public static final Object lock = new Object();
    public static volatile NotificationController instance;
    public HandoffContext context;
    public NotificationManager notificationManager;

    /**
     * Double-checked locking. Because instance is volatile, a thread that reads it as non-null
     * also sees the fully constructed object.
     */
    public static NotificationController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NotificationController();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels only when hasNotification finds id 19088760. It then cancels using the tag
     * "handoff-NotificationController" with that id.
     */
    public final void cancelNotification() {
        if (hasNotification()) {
            notificationManager.cancel("handoff-NotificationController", 19088760);
            LogUtils.logInfo("handoff-NotificationController", "cancel notification");
            return;
        }
        LogUtils.logInfo("handoff-NotificationController", "notification is not exist");
    }

    /**
     * Returns false when the manager or the active-notification array is null. Matching is by id
     * alone, so the tag is not compared.
     */
    public final boolean hasNotification() {
        LogUtils.logInfo("handoff-NotificationController", "isExistNotification");
        NotificationManager manager = notificationManager;
        if (manager == null) {
            Log.e("handoff-NotificationController", "mNotificationManager is null");
            return false;
        }
        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
        if (activeNotifications == null) {
            Log.e("handoff-NotificationController", "statusBarNotifications is null");
            return false;
        }
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            if (statusBarNotification.getId() == 19088760) {
                return true;
            }
        }
        return false;
    }
}
