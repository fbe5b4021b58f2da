/*
 * Posts and updates the notifications for receiving a continuity transfer: a progress notification
 * with a cancel button, and one-off failure notices. One shared instance holds the context and
 * notification manager, and callers must assign both first, because each show method returns early
 * while either is null. Tapping cancel sends a broadcast to this package, which CancelReceiver
 * turns into message 4 on the SinkContinuityManager handler. Each kind of notification reuses a
 * fixed id, so a new post replaces the last one of that kind.
 */
package handoff.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.huawei.pcassistant.R;

import java.util.Locale;
import java.util.Optional;

import app.device.HandoffUtils;

import app.continuity.SinkContinuityManager;

import app.intent.ExtractorFunction;

import util.LogUtils;

public final class SinkContinuityNotificationManager {
    private static final String TAG = "handoff-SinkContinuityNotificationManger";
    public static volatile SinkContinuityNotificationManager instance;
    public NotificationChannel defaultChannel;
    public NotificationChannel transferResultChannel;
    public Context context;
    public NotificationManager notificationManager;
    public CancelReceiver cancelReceiver;

    public SinkContinuityNotificationManager() {
        this.context = null;
        this.notificationManager = null;
        this.cancelReceiver = new CancelReceiver();
    }

    /**
     * Handles the cancel button's broadcast by passing it on to the transfer manager's handler.
     */
    public static final class CancelReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or a null action both become an empty string, which is logged and
            // dropped.
            String action = (String) Optional.ofNullable(intent).map(ExtractorFunction.INTENT_ACTION_RAW).orElse("");
            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "intent action empty.");
                return;
            }
            LogUtils.logInfo(TAG, "receive NotificationClick, action: " + action);
            // Any other non-empty action is logged and otherwise ignored.
            if ("com.huawei.pcassistant.ACTION_CONTINUITY_CANCEL_TRANSFER".equals(action)) {
                Handler sinkHandler = SinkContinuityManager.getInstance().handler;
                // If the transfer manager has no handler yet, the tap has no effect.
                if (sinkHandler != null) {
                    sinkHandler.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent callers share one object; a
     * new instance starts with a null context and manager.
     */
    public static synchronized SinkContinuityNotificationManager getInstance() {
        SinkContinuityNotificationManager sinkContinuityNotificationManager;
        synchronized (SinkContinuityNotificationManager.class) {
            if (instance == null) {
                Log.w(TAG, "getInstance: instance is null.");
                instance = new SinkContinuityNotificationManager();
            }
            sinkContinuityNotificationManager = instance;
        }
        return sinkContinuityNotificationManager;
    }

    /**
     * Groups every notification under the app name string. For progress notifications, alerting
     * only once keeps repeated updates under the same id from sounding again, and ongoing stops
     * the user from swiping the notification away.
     */
    public final Notification.Builder createNotificationBuilder(boolean needProgress, String channelId) {
        Notification.Builder builder = new Notification.Builder(this.context, channelId);
        builder.setGroup(this.context.getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.huawei_share_noti_ic);
        builder.setWhen(System.currentTimeMillis());
        if (needProgress) {
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
        }
        return builder;
    }

    public final void showConnectHitouchFailNotification() {
        if (this.context == null || this.notificationManager == null) {
            Log.e(TAG, "showConnectHitouchFailNotification get null error.");
            return;
        }
        Notification.Builder builder = createNotificationBuilder(false, "handoff_channel_transfer_result");
        builder.setContentTitle(this.context.getResources().getString(R.string.continuity_failed_title)).setAutoCancel(true);
        // Id 20003 is separate from the progress and receive-failure ids, so this notice does not
        // replace either of them.
        this.notificationManager.notify(20003, builder.build());
    }

    public final void showReceiveResultNotification() {
        if (this.context == null || this.notificationManager == null) {
            Log.e(TAG, "showReceiveResultNotification get null error.");
            return;
        }
        Notification.Builder builder = createNotificationBuilder(false, "handoff_channel_transfer_result");
        builder.setContentTitle(this.context.getResources().getString(R.string.notification_receive_failed));
        builder.setAutoCancel(true);
        this.notificationManager.notify(20002, builder.build());
    }

    public final void showReceiveFileUpdateProgressNotification(int progress, String fileName, long fileSize) {
        Context context = this.context;
        Notification.Builder builder;
        if (context == null || this.notificationManager == null) {
            Log.e(TAG, "showReceiveFileUpdateProgressNotification get null error.");
            return;
        }
        // While the device is locked the progress notification goes to the transfer-result channel
        // instead of the default channel.
        if (HandoffUtils.isKeyguardLocked(context)) {
            builder = createNotificationBuilder(true, "handoff_channel_transfer_result");
        } else {
            builder = createNotificationBuilder(true, "handoff_channel_default");
        }
        // The bar is determinate with a maximum of 100, so a progress of 45 shows as 45 percent.
        // The title template gets the file name first, then the size in readable form.
        builder.setContentTitle(String.format(Locale.getDefault(), this.context.getResources().getString(R.string.continuity_notification_receiving_file), fileName, Formatter.formatFileSize(this.context, fileSize))).setProgress(100, progress, false);
        Context cancelContext = this.context;
        String cancelLabel = cancelContext.getResources().getString(R.string.notification_progress_button_cancal);
        LogUtils.logInfo(TAG, "getAction");
        Intent cancelIntent = new Intent("com.huawei.pcassistant.ACTION_CONTINUITY_CANCEL_TRANSFER");
        // Setting the package keeps the broadcast inside this app, where CancelReceiver matches it
        // on the action string.
        cancelIntent.setPackage(cancelContext.getPackageName());
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(cancelContext, 0, cancelIntent, 201326592);
        Notification.Action cancelAction = new Notification.Action.Builder(null, cancelLabel, cancelPendingIntent).build();
        builder.addAction(cancelAction);
        // Every call posts under id 20001, so each progress update replaces the previous one
        // instead of adding another.
        this.notificationManager.notify(20001, builder.build());
    }

    public final void cancelProgressNotification() {
        // Removes only the progress notification under id 20001; the failure notices stay. Does
        // nothing while the manager is unset.
        if (this.notificationManager != null) {
            this.notificationManager.cancel(20001);
        }
    }
}
