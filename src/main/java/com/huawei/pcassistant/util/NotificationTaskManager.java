package com.huawei.pcassistant.util;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.TimerTask;

/**
 * Keeps the state of the file-receive notifications: the running receive task and the count of
 * received files shown in the notification.
 */
public final class NotificationTaskManager {
    private static final String TAG = "NotificationTaskManager";

    private static volatile NotificationTaskManager instance;

    public final Context context;

    /** The receive in progress; null when nothing is being received. */
    public TimerTask receiveTask;

    /** Files received since the user last opened the directory. */
    public int receiveCount = 0;

    private NotificationTaskManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NotificationTaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationTaskManager.class) {
                if (instance == null) {
                    instance = new NotificationTaskManager(context);
                }
            }
        }
        return instance;
    }

    public void cancelNotification(int notificationId) {
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(service instanceof NotificationManager)) {
            Log.e(TAG, "get NotificationManager error");
            return;
        }
        ((NotificationManager) service).cancel(notificationId);
        receiveTask = null;
    }

    /**
     * The user saw the received files: the counter starts again.
     */
    public void onDirectoryOpened() {
        receiveCount = 0;
    }
}
