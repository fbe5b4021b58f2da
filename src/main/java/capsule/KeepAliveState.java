/*
 * Keeps one process-wide state for the connection notification and drives KeepAliveService with
 * it. createBuilder assembles the notification, and showNotification hands it to the service in an
 * intent through startForegroundService. refresh, update and keepAlive rebuild and resend it, and
 * cancel undoes all of this. isShowing gates every call to refresh, including the self-rearming
 * hourly alarm in onCapsuleUpdate, so clearing it in cancel ends that chain. The public methods
 * are synchronized on the instance, so a rebuild and a cancel never interleave.
 */
package capsule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.controlpanel.KeepAliveService;
import com.huawei.pcassistant.adapter.controlpanel.PhonePadControlPanelService;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff15.HandoffManager;

import util.LogUtils;

/**
 * The phone-pad capsule: the live notification that KeepAliveService holds in the foreground while
 * the pad is connected. Tapping it opens the control panel.
 */
public final class KeepAliveState {
    private static final String TAG = "Handoff-PhonePadCapsuleManager";

    private static final String CHANNEL_ID = "live_collaboration_notification_channel";

    /**
     * Also the request code of the content PendingIntent, so each rebuild reuses and updates that
     * same PendingIntent.
     */
    public static final int NOTIFICATION_ID = 19088758;

    /** Set by KeepAliveService once startForeground has run. */
    public boolean isForeground = false;

    /** Set while a start of KeepAliveService is pending. */
    public boolean waitingForeground = false;

    /**
     * True from keepAlive until cancel; refresh and the hourly alarm do nothing while it is false.
     */
    public boolean isShowing = false;

    /**
     * Stays null when no context existed when the singleton was built; every alarm step is then
     * skipped for the singleton's whole life.
     */
    public AlarmManager alarmManager;

    /** Hourly refresh of the capsule, rescheduling itself while it shows. */
    public AlarmManager.OnAlarmListener capsuleUpdateListener = this::onCapsuleUpdate;

    private KeepAliveState() {
        Context context = getContext();
        if (context != null && context.getSystemService(Context.ALARM_SERVICE) instanceof AlarmManager) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, thread-safely, on the first getInstance call,
     * so the constructor reads the context at that moment.
     */
    private static final class Holder {
        private static final KeepAliveState INSTANCE = new KeepAliveState();
    }

    public static KeepAliveState getInstance() {
        return Holder.INSTANCE;
    }

    private static Context getContext() {
        return OneHopApplication.themeContext;
    }

    public NotificationManager getNotificationManager() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        return service instanceof NotificationManager ? (NotificationManager) service : null;
    }

    /**
     * Builds a fresh builder on each call. Callers in this class pass 0, 1 and true, which are
     * Notification.PRIORITY_DEFAULT, VISIBILITY_PUBLIC and an ongoing notification the user cannot
     * swipe away.
     */
    public Notification.Builder createBuilder(int priority, int visibility, boolean ongoing) {
        Context context = getContext();
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.huawei_share_noti_ic);
        String deviceName = HandoffManager.getInstance().getRemotePairedDevicesName(context);
        // Falls back to the last paired device's name when the current lookup yields null.
        if (deviceName == null) {
            deviceName = HandoffManager.getInstance().getLastPairedDevicesName(context);
        }
        builder.setContentTitle(context.getString(R.string.tv_state_connected, deviceName));
        builder.setPriority(priority);
        builder.setVisibility(visibility);
        builder.setOngoing(ongoing);
        builder.setShowWhen(false);
        Intent intent = new Intent(context, PhonePadControlPanelService.class);
        // Tapping starts PhonePadControlPanelService. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android targets, and FLAG_UPDATE_CURRENT with the fixed request
        // code replaces the earlier PendingIntent instead of adding another.
        builder.setContentIntent(PendingIntent.getService(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder;
    }

    public Notification buildNotification(Notification.Builder builder) {
        return builder.build();
    }

    /** Hands the notification to KeepAliveService, which holds it in the foreground. */
    public synchronized void showNotification(Notification notification) {
        Context context = getContext();
        if (context == null || notification == null) {
            Log.e(TAG, "showNotification: context or notification is null");
            return;
        }
        // The notification and its id travel in the intent extras; the service is what posts it.
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.putExtra("EXTRA_NOTIFICATION", notification);
        intent.putExtra("EXTRA_NOTIFICATION_ID", NOTIFICATION_ID);
        // Marks a start as in flight only while the service is not yet foreground; once it is, a
        // further start request only hands it new content.
        if (!isForeground) {
            waitingForeground = true;
        }
        try {
            // startForegroundService obliges the service to call startForeground soon. The catch
            // covers a platform refusing a foreground start from the background (an
            // IllegalStateException subtype) and permission failures.
            context.startForegroundService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "start KeepAliveService failed");
        }
    }

    /** Shows the capsule again with current data, if it is showing. */
    public synchronized void refresh() {
        LogUtils.logInfo(TAG, "refresh, isShowing: " + isShowing);
        if (isShowing) {
            showNotification(buildNotification(createBuilder(0, 1, true)));
        }
    }

    /** The device name changed: rebuild the capsule. */
    public synchronized void update() {
        LogUtils.logInfo(TAG, "update");
        refresh();
    }

    /** A suspended start of the capsule finished: keep the service in the foreground. */
    public synchronized void keepAlive() {
        LogUtils.logInfo(TAG, "keepAlive");
        // Set before showing, so any refresh or alarm from now on rebuilds the capsule.
        isShowing = true;
        showNotification(buildNotification(createBuilder(0, 1, true)));
    }

    /** Removes the capsule and stops the keep-alive service. */
    public synchronized void cancel() {
        LogUtils.logInfo(TAG, "cancel");
        // Cleared first, so an alarm callback that runs afterwards returns without refreshing or
        // re-arming.
        isShowing = false;
        if (alarmManager != null) {
            alarmManager.cancel(capsuleUpdateListener);
        }
        Context context = getContext();
        if (context != null) {
            // The NotificationManager cancel below removes the id as well, whatever the service
            // does when it stops.
            context.stopService(new Intent(context, KeepAliveService.class));
        }
        NotificationManager manager = getNotificationManager();
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Runs on the main looper, because setExact gets no handler. Each pass refreshes and then
     * re-arms 3,600,000 ms (60 min) later on the elapsed-time clock, which does not wake the
     * device. A pass with isShowing false returns without re-arming, which ends the chain.
     */
    private void onCapsuleUpdate() {
        if (!isShowing) {
            return;
        }
        refresh();
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3600000L, null,
                    capsuleUpdateListener, null);
        }
    }
}
