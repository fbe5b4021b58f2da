/*
 * Handles actions sent from this app's notifications. The cancel action cancels the manager's
 * receiveTask if one exists and removes the given notification; the open-directory action opens a
 * file-manager view of a folder and then tells the manager. Every other action, including clearing
 * the receive counter, does nothing, and a null intent or action is logged and ignored.
 */
package com.huawei.pcassistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.handoff11.AppLogger;
import com.huawei.pcassistant.util.NotificationTaskManager;

/**
 * Notification client response broadcasting.
 */
public class NotificationBroadcastReceivers extends BroadcastReceiver {
    private static final String TAG = NotificationBroadcastReceivers.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            AppLogger.warn(TAG, "intent is null");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            AppLogger.warn(TAG, "action is null");
            return;
        }
        // The manager is fetched before the switch, so it is obtained even for actions that never
        // use it.
        NotificationTaskManager notifyMng = NotificationTaskManager.getInstance(context);
        switch (action) {
            case "com.huawei.pcassistant.action.clear_receive_counter": {
                /* nothing to do for this action */
                break;
            }
            case "com.huawei.pcassistant.action.cancel_receive": {
                if (null != notifyMng.receiveTask) {
                    notifyMng.receiveTask.cancel();
                }
                // Without a notification_id extra, -1 is passed to cancelNotification.
                int notificationId = intent.getIntExtra("notification_id", -1);
                notifyMng.cancelNotification(notificationId);
                break;
            }
            case "com.huawei.pcassistant.action.open_directory": {
                String path = intent.getStringExtra("notification_dir");
                // A missing or empty notification_dir skips both the launch and onDirectoryOpened.
                if (path != null && !path.isEmpty()) {
                    Intent startDir = new Intent();
                    startDir.addCategory("android.intent.category.DEFAULT");
                    startDir.setAction("android.intent.action.VIEW");
                    startDir.setType("filemanager.dir/*");
                    startDir.putExtra("key_from", "key_from_bookmarks");
                    startDir.putExtra("curr_dir", path);
                    // NEW_TASK is required because a receiver context has no activity task;
                    // CLEAR_TOP clears the activities above a matching activity already in that
                    // task.
                    startDir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // If no activity handles the filemanager.dir type, startActivity throws
                    // ActivityNotFoundException and onDirectoryOpened is never reached.
                    context.startActivity(startDir);
                    notifyMng.onDirectoryOpened();
                }
                break;
            }
            default:
                break;
        }
    }
}
