/*
 * Posts and removes the notifications for an incoming continuity file transfer: a live progress
 * notification with a cancel button, a receive-failed result, and a connection-failed notice. One
 * lazily created instance holds the context and notification manager, which callers must assign
 * before any show method posts anything. If either is null, the show methods only log and return.
 * The cancel button sends a broadcast to this app, and the nested receiver forwards it as a
 * message to the continuity manager's handler.
 */
package com.huawei.pcassistant.adapter.sinkadapter.continuity.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.huawei.pcassistant.R;
import app.continuity.SinkContinuityManager;
import app.device.HandoffUtils;
import app.handoff11.AppLogger;

import java.util.Locale;
import java.util.Optional;

public final class SinkContinuityNotificationManger {
    private static final String TAG = "handoff-SinkContinuityNotificationManger";
    /**
     * Each kind of notification has its own id, so progress, result and connect-failure notices
     * can be shown together. Posting again with the same id replaces the earlier one.
     */
    private static final int NOTIFICATION_ID_RECEIVE_PROGRESS = 20001;
    private static final int NOTIFICATION_ID_RECEIVE_RESULT = 20002;
    private static final int NOTIFICATION_ID_CONNECT_FAIL_TOUCH = 20003;
    /**
     * Maximum passed to setProgress, so the progress argument is read as a value from 0 to 100.
     */
    private static final int HUNDRED = 100;
    private static final String CHANNEL_ID_FOR_PROGRESS = "handoff_channel_default";
    private static final String CHANNEL_ID_FOR_RESULT = "handoff_channel_transfer_result";
    /**
     * The nested receiver compares incoming broadcasts against this same string.
     */
    private static final String ACTION_CONTINUITY_CANCEL_TRANSFER = "com.huawei.pcassistant.ACTION_CONTINUITY_CANCEL_TRANSFER";
    private static volatile SinkContinuityNotificationManger instance;
    /**
     * Public and assigned from outside; every show method depends on this and notificationManager
     * being set first.
     */
    public Context context = null;
    public NotificationManager notificationManager = null;
    public NotificationClickReceiver clickReceiver = new NotificationClickReceiver();
    public NotificationChannel defaultChannel;
    public NotificationChannel transferResultChannel;

    private SinkContinuityNotificationManger() {}

    /**
     * get instance
     *
     * @return SinkContinuityNotificationManger instance
     */
    public static synchronized SinkContinuityNotificationManger getInstance() {
        if (instance == null) {
            AppLogger.debug(TAG, "getInstance: instance is null.");
            instance = new SinkContinuityNotificationManger();
        }
        return instance;
    }

    /**
     * showReceiveResultNotification
     */
    public void showReceiveResultNotification() {
        if (context == null || notificationManager == null) {
            AppLogger.error(TAG, "showReceiveResultNotification get null error.");
            return;
        }
        // Built as non-progress, so it is neither ongoing nor alert-once, and auto-cancel removes
        // it when tapped.
        Notification.Builder builder = createBuilder(false, CHANNEL_ID_FOR_RESULT);
        builder.setContentTitle(context.getResources().getString(R.string.notification_receive_failed));
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID_RECEIVE_RESULT, builder.build());
    }

    /**
     * showConnectFailNotification
     */
    public void  showConnectFailNotification() {
        if (context == null || notificationManager == null) {
            AppLogger.error(TAG, "showConnectHitouchFailNotification get null error.");
            return;
        }
        Notification.Builder builder = createBuilder(false, CHANNEL_ID_FOR_RESULT);
        builder.setContentTitle(context.getResources().getString(R.string.continuity_failed_title)).setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID_CONNECT_FAIL_TOUCH, builder.build());
    }

    /**
     * cancelProgressNotification
     */
    public void cancelProgressNotification() {
        // Does nothing when the manager has not been assigned yet.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID_RECEIVE_PROGRESS);
        }
    }

    public void showReceiveFileProgressNotification(int progress, String fileName, long fileSize) {
        if (context == null || notificationManager == null) {
            AppLogger.error(TAG, "showReceiveFileUpdateProgressNotification get null error.");
            return;
        }
        // While the keyguard is locked, the progress notification is posted on the result channel
        // instead of the progress channel.
        Notification.Builder builder = HandoffUtils.isKeyguardLocked(context)
                ? createBuilder(true, CHANNEL_ID_FOR_RESULT) : createBuilder(true, CHANNEL_ID_FOR_PROGRESS);
        // For example, progress 40 draws a bar 40% full with max 100, and the title is filled with
        // the file name and a size string from Formatter.formatFileSize.
        builder.setContentTitle(String.format(Locale.getDefault(),
                context.getResources().getString(R.string.continuity_notification_receiving_file),
                fileName, Formatter.formatFileSize(context, fileSize)))
                .setProgress(HUNDRED, progress, false);
        Notification.Action action = createAction(context, ACTION_CONTINUITY_CANCEL_TRANSFER,
                context.getResources().getString(R.string.notification_progress_button_cancal));
        builder.addAction(action);
        // Each update reuses one id, so it replaces the previous progress notification instead of
        // adding another.
        notificationManager.notify(NOTIFICATION_ID_RECEIVE_PROGRESS, builder.build());
    }

    private static Notification.Action createAction(Context context, String action, String title) {
        AppLogger.info(TAG, "getAction");
        Intent intent = new Intent(action);
        // Limiting the intent to this package means only this app's receivers get the broadcast.
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call for the same action reuse one
        // PendingIntent. FLAG_IMMUTABLE stops the holder from changing its intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, title, pendingIntent).build();
    }

    private Notification.Builder createBuilder(boolean isProgress, String channelId) {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        // Every notification built here joins one group keyed by the app name string.
        builder.setGroup(context.getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.huawei_share_noti_ic);
        builder.setWhen(System.currentTimeMillis());
        // Progress notifications alert only on the first post, and they stay ongoing until
        // cancelProgressNotification removes them.
        if (isProgress) {
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
        }
        return builder;
    }

    public static final class NotificationClickReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or a null action both become the empty string, which the next check
            // rejects.
            String action = Optional.ofNullable(intent).map(Intent::getAction).orElse("");
            if (TextUtils.isEmpty(action)) {
                AppLogger.error(TAG, "intent action empty.");
                return;
            }
            AppLogger.info(TAG, "receive NotificationClick, action: " + action);
            if (ACTION_CONTINUITY_CANCEL_TRANSFER.equals(action)) {
                SinkContinuityManager controller = SinkContinuityManager.getInstance();
                // If the controller has no handler yet, the cancel click is dropped without any
                // retry.
                if (controller.handler != null) {
                    // ask the controller to cancel the ongoing transfer
                    controller.handler.sendEmptyMessage(4);
                }
            }
        }
    }
}
