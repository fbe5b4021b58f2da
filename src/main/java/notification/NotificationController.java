/*
 * Process-wide singleton that finds this app's notification, using the process id as its
 * notification id, and cancels it. The NotificationManager and the context holder are set up once
 * in the constructor.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import util.LogUtils;

public final class NotificationController {
    /**
     * The process id doubles as the notification id for both the lookup and the cancel.
     */
    public static final int pid = android.os.Process.myPid();

    public ContextHolder contextHolder;
    public NotificationManager notificationManager;

    public static final Object lock = new Object();
    /**
     * volatile makes the second null check in getInstance see a fully built instance from another
     * thread.
     */
    public static volatile NotificationController instance = null;

    public NotificationController(Context contextIn) {
        // On a null context, both fields stay null. The instance still becomes the singleton, and
        // later calls only log errors.
        if (contextIn == null) {
            Log.e("handoff-NotificationController-phone", "context is null");
            return;
        }
        if (notificationManager == null) {
            Object notificationService = contextIn.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationService instanceof NotificationManager) {
                notificationManager = (NotificationManager) notificationService;
            } else {
                Log.e("handoff-NotificationController-phone", "get NotificationManager error!");
                return;
            }
        }
        contextHolder = new ContextHolder(contextIn);
    }

    /**
     * Double-checked locking: the context is used only on the first call that creates the
     * instance; contexts passed later are ignored.
     */
    public static NotificationController getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NotificationController(context);
                }
            }
        }
        return instance;
    }
    //取消通知
    public final void cancelNotification() {
        boolean isNotificationExist = false;
        LogUtils.logInfo("handoff-NotificationController-phone", "isExistNotification");
        if (notificationManager == null) {
            Log.e("handoff-NotificationController-phone", "mNotificationManager is null");
        } else {
            // getActiveNotifications lists only notifications posted by this app, so the scan
            // looks for the pid id among them.
            StatusBarNotification[] notification = notificationManager.getActiveNotifications();
            if (notification != null) {
                for (StatusBarNotification notify : notification) {
                    int notificationId = notify.getId();
                    if (notificationId == pid) {
                        isNotificationExist = true;
                        break;
                    }
                }
            } else {
                Log.e("handoff-NotificationController-phone", "notifications is null");
            }
        }

        // The flag stays false when the manager is null, so cancel is never reached with a null
        // manager. Cancel matches tag and id, while the scan matched the id only.
        if (isNotificationExist) {
            notificationManager.cancel("handoff-NotificationController-phone", pid);
            LogUtils.logInfo("handoff-NotificationController-phone", "cancel notification");
        } else {
            LogUtils.logInfo("handoff-NotificationController-phone", "notification is not exist");
        }
    }
}
