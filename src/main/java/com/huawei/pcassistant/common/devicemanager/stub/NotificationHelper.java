/*
 * Keeps the phone's notifications for a PC collaboration session. There are two kinds: an ordinary
 * connection notification with a disconnect button and an optional record button, and a live
 * capsule notification whose bundle extras carry an operation, a status and styling.
 * startConnNotification opens a session by storing the channel and record flag in connState,
 * setting connected and registering this object as a receiver for the buttons' broadcasts.
 * showConnNotification posts only while connected is set, and clearConnNotification or
 * clearAllNotifications undo the session. Both kinds of notification pass through
 * postNotification, and received broadcasts become messages on the handler of the PcLogic behind
 * the callback; connState sits behind a read-write lock while the boolean flags are plain fields.
 */
package com.huawei.pcassistant.common.devicemanager.stub;

import app.handoff2.TextHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.collaboration.service.ControlPanelService;
import com.huawei.pcassistant.collaboration.service.ControlPanelStartService;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.intelligentlife.CheckCollaborationExistService;
import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff5.PcLogic;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.handoff12.CastFeatures;

import app.brarilia.BrariLia;

import tasks.LiveNotificationTimerTask;

import util.EmuiUtils;
import util.LogUtils;

public class NotificationHelper extends BroadcastReceiver {
    /**
     * Period of the live notification timer in milliseconds: 3600000 ms is one hour, used both as
     * the first delay and as the repeat interval in popLiveNotification.
     */
    private static final Long update_live_notification_interval = 3600000L;
    /**
     * Created lazily by getInstance; volatile so the unlocked null check there sees a fully built
     * object.
     */
    public static volatile NotificationHelper instance = null;
    /**
     * Every intent, string and resource in this class comes from this context, taken from the
     * application when the helper is constructed.
     */
    public Context context = OneHopApplication.themeContext;
    /**
     * onReceive drops every broadcast while this is null, and it casts the value to
     * PcLogic.NotificationCallback, so the handler it reaches is that callback's owner.
     */
    public Callback callback;

    /**
     * Non-null from startConnNotification until clearConnNotification or clearAllNotifications;
     * always read under readLock and replaced only under writeLock.
     */
    public ConnectionState connState = null;
    public Timer timer;
    public LiveNotificationTimerTask liveTimerTask;

    /**
     * Gates updateLiveNotification and clearLiveNotification, and lets popLiveNotification pick
     * operation 0 only when nothing is shown yet; liveNotificationActive is set and reset
     * alongside it.
     */
    public boolean liveNotificationShown = false;
    public boolean liveNotificationActive = false;
    /**
     * showConnNotification posts only while this is true; when it is false, clearLiveNotification
     * stops the service instead of restoring the connection notification.
     */
    public boolean connected = false;

    public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    public final Lock readLock = rwLock.readLock();
    public final Lock writeLock = rwLock.writeLock();

    /**
     * Chooses the branch in postNotification: when true it notifies directly, when false it
     * creates the channel and routes the notification through ControlPanelService.
     */
    public boolean channelCreated = false;
    /**
     * Makes registerHandoffReceiver and unregisterHandoffReceiver safe to call twice.
     */
    public boolean receiverRegistered = false;
    private static final String LOG_TAG = "Handoff-NotificationHelper";
    private static final String CHANNEL_FOR_DEFAULT = "handoff_channel_default";
    /**
     * Channel id reported by onReceive when a broadcast carries no key_notify_id extra.
     */
    private static final int CHANNEL_ID_STUB = 0;

    static {
        // Runs once when the class is loaded, so before the first getInstance call returns.
        CastFeatures.init();
    }

    public interface Callback {
    }

    /**
     * The method is already synchronized on the class, and the inner block takes the same monitor
     * again; the first caller creates the single instance and every later caller gets it back.
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    public static NotificationManager getNotificationManager() {
        // Uses the application context rather than the instance field; a missing service or one of
        // another type gives null after a log line, and every caller in this class checks for that
        // null.
        Object service = OneHopApplication.themeContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service instanceof NotificationManager) {
            return (NotificationManager) service;
        }
        Log.e(LOG_TAG, "get NotificationManager error");
        return null;
    }

    /**
     * Full reset: stops the service, cancels every notification the app has posted, drops both
     * live flags, connState and connected. Unlike clearConnNotification, it leaves the broadcast
     * receiver registered.
     */
    public final void clearAllNotifications() {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager == null) {
            Log.e(LOG_TAG, "null notification manager");
            return;
        }

        LogUtils.logInfo(LOG_TAG, "clearAllNotifications");
        stopControlPanelService();
        notificationManager.cancelAll();
        liveNotificationShown = false;
        liveNotificationActive = false;
        writeLock.lock();
        try {
            connState = null;
        } finally {
            writeLock.unlock();
        }
        connected = false;
    }


    /**
     * ControlPanelService is the service postNotification starts in the foreground, so stopping it
     * also ends the notification it holds.
     */
    public final void stopControlPanelService() {
        Intent intent = new Intent(context, ControlPanelService.class);
        context.stopService(intent);
    }
    /**
     * A tap on the notification body opens IntelligentLifeActivity when the flag is true and
     * otherwise starts CheckCollaborationExistService. Both branches share one request code, and
     * the two PendingIntents stay separate because they target different components.
     */
    public final void applyContentIntent(boolean intelligenceButtonShown, Notification.Builder builder) {
        PendingIntent pi;
        if (intelligenceButtonShown) {
            Intent fmIntent = new Intent(context, IntelligentLifeActivity.class);
            pi = PendingIntent.getActivity(context, 19088751,
                    fmIntent, 201326592);
        } else {
            Intent serviceIntent = new Intent(context, CheckCollaborationExistService.class);
            pi = PendingIntent.getService(context, 19088751,
                    serviceIntent, 201326592);
            LogUtils.logInfo(LOG_TAG, "is not support intelligent intelligenceButtonShown : "
                    + intelligenceButtonShown);
        }

        builder.setContentIntent(pi);
    }

    /**
     * Fills in the connected look: PC icon, a title formatted with deviceName, default sound and
     * vibration, and a big-text style that repeats the content text so the expanded view shows it
     * in full.
     */
    public final void applyConnContent(String deviceName, Notification.Builder builder) {

        builder.setSmallIcon(R.drawable.icon_pc);
        String title = context.getString(R.string.tv_state_connected, deviceName);
        LogUtils.checkModuleLoggable(LOG_TAG);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setContentTitle(title);
        builder.setContentText(context.getResources().getString(R.string.click_to_view_more_features));
        Notification.BigTextStyle textStyle = new Notification.BigTextStyle();
        textStyle.bigText(context.getResources().getString(R.string.click_to_view_more_features));
        builder.setStyle(textStyle);
    }

    /**
     * Builds on createBaseBuilder and posts under channelId as the notification id. The disconnect
     * action is always added, while the record action is added only when connState has
     * recordEnabled. It returns without posting when connected is false, as it is after
     * clearConnNotification.
     */
    public final synchronized void showConnNotification(int channelId, String deviceName,
                                                   boolean intelligenceButtonShown) {
        LogUtils.logInfo(LOG_TAG, "showConnNotification title " + deviceName + ", notifyId " + channelId);
        if (!connected) {
            LogUtils.logInfo(LOG_TAG, "Disconnected, not showConnNotification");
            return;
        }

        Notification.Builder builder = createBaseBuilder();
        Bundle bundle = new Bundle();
        // The same two vendor extras that buildLiveBundle puts on the live notification.
        bundle.putBoolean("hw_disable_ntf_delete_menu", true);
        bundle.putBoolean("hw_enable_small_icon", true);
        builder.addExtras(bundle);
        applyConnContent(deviceName, builder);
        // The two actions use different request codes (19088751 and 19088752) because their
        // intents differ only in extras, which PendingIntent matching ignores; with equal codes,
        // one button's PendingIntent would replace the other's.
        builder.addAction(buildAction(
                "ACTION_DISCONNECT",
                context.getResources().getString(R.string.device_disconnected),
                19088751,
                channelId));

        // Only the read of connState is locked, since another thread may set it to null through a
        // clear call.
        readLock.lock();
        try {
            if (connState != null && connState.recordEnabled) {
                builder.addAction(buildAction(
                        "ACTION_START_RECORD",
                        context.getResources().getString(R.string.notification_record_video),
                        19088752,
                        channelId));
            }
        } finally {
            readLock.unlock();
        }

        applyContentIntent(intelligenceButtonShown, builder);
        Notification nt = builder.build();
        postNotification(nt, channelId);
    }

    /**
     * Each button starts CheckCollaborationExistService and carries the action name and notify id
     * as extras, rather than broadcasting to this receiver directly; setPackage keeps the intent
     * inside this app. The action has no icon.
     */
    public final Notification.Action buildAction(String action, String msgtext, int requestCode, int channelId) {
        Intent serviceIntent = new Intent(context, CheckCollaborationExistService.class);
        serviceIntent.putExtra("key_notify_id", channelId);
        serviceIntent.putExtra("key_broadcast_action", action);
        serviceIntent.setPackage(context.getPackageName());

        PendingIntent pi = PendingIntent.getService(context, requestCode, serviceIntent,
                201326592);

        Notification.Action.Builder builder = new Notification.Action.Builder(null, msgtext, pi);
        return builder.build();
    }

    public final Integer getCapsuleStatus(){
        // -1 while the control panel is running, otherwise 1; popLiveNotification passes this
        // value as capsuleStatus.
        return ControlPanelManager.instance.controlPanelRunning ? -1 : 1;
    }

    /**
     * popLiveNotification passes operation 0 when forced with nothing shown, and 1 otherwise;
     * updateLiveNotification always passes 1. The force flag becomes capsuleRemind, so
     * popLiveNotification always sets it and updates never do.
     */
    public final Bundle buildLiveBundle(int operation, int capsuleStatus, boolean force) {
        Bundle bundle = new Bundle();
        bundle.putInt("notification.live.operation", operation);
        bundle.putString("notification.live.event", "MULTI_DEVICES");
        bundle.putInt("notification.live.type", 1);

        Bundle capsule = new Bundle();
        capsule.putInt("notification.live.capsuleStatus", capsuleStatus);
        capsule.putInt("notification.live.capsuleType", 1);
        capsule.putParcelable("notification.live.capsuleIcon",
                Icon.createWithResource(context, R.drawable.multiscreen_collaboration_filled));
        capsule.putInt("notification.live.capsuleBgColor",
                context.getColor(R.color.live_capsule_bg_color));
        capsule.putString(
                "notification.live.capsuleTitle", context.getResources().getString(R.string.collaboration_live_capsule));
        capsule.putBoolean("notification.live.capsuleRemind", force);
        // The capsule description is set to an empty string.
        capsule.putString("notification.live.capsuleDescription", "");
        bundle.putBundle("notification.live.capsule", capsule);
        bundle.putBoolean("hw_disable_ntf_delete_menu", true);
        bundle.putBoolean("notification.live.iconOverlay", false);
        bundle.putBoolean("hw_enable_small_icon", true);
        return bundle;
    }

    /**
     * Builds an ongoing notification that alerts only once, titled with BrariLia.lastHash, with a
     * disconnect button and a body tap that starts ControlPanelStartService. Both PendingIntents
     * share request code 35278649 but target different services, so they do not replace each
     * other.
     */
    public final Notification buildLiveNotification(Bundle bundle) {

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_FOR_DEFAULT);
        builder.setContentTitle(context.getResources().getString(
                R.string.collaboration_connected_to, BrariLia.lastHash))
                .setContentText(context.getResources()
                        .getString(R.string.collaboration_operate_on_computer))
                .setSmallIcon(R.drawable.ic_multiscreen_collaboration)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addExtras(bundle);


        {
            Intent intent = new Intent(context, CheckCollaborationExistService.class);
            intent.setPackage(context.getPackageName());
            // ControlPanelManager.instance.status is also the id the live notification is posted
            // under, so the disconnect broadcast names that id.
            intent.putExtra("key_notify_id", ControlPanelManager.instance.status);
            intent.putExtra("key_broadcast_action", "ACTION_DISCONNECT");
            PendingIntent pi = PendingIntent.getService(context, 35278649,
                    intent, 201326592);
            String text = context.getResources().getString(R.string.device_disconnected);
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.connection_off),
                    text, pi).build());
        }

        {
            Intent intent = new Intent(context, ControlPanelStartService.class);
            PendingIntent pi = PendingIntent.getService(context, 35278649,
                    intent, 201326592);
            builder.setContentIntent(pi);
        }

        return builder.build();
    }

    /**
     * Common base for connection notifications: low priority, ongoing, alerts only once,
     * timestamped now, and grouped under the app name, or under the branded name when
     * EmuiUtils.isBrandCustomized returns true.
     */
    public final Notification.Builder createBaseBuilder() {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setChannelId(CHANNEL_FOR_DEFAULT);
        if (EmuiUtils.isBrandCustomized()) {
            builder.setGroup(context.getResources().getString(R.string.app_name_sp));
        } else {
            builder.setGroup(context.getResources().getString(R.string.app_name));
        }
        builder.setGroupSummary(false);
        builder.setSmallIcon(R.drawable.icon_pc);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        // android.substName is the standard extra that replaces the app name shown in the
        // notification header; it uses the branded name or the PC name.
        Bundle b = new Bundle();
        if (EmuiUtils.isBrandCustomized()) {
            b.putString("android.substName", context.getResources().getString(R.string.app_name_sp));
        }else {
            b.putString("android.substName", context.getResources().getString(R.string.notification_pc_name));
        }
        builder.addExtras(b);

        return builder;
    }

    /**
     * With channelCreated false, it creates the low-importance default channel and then starts
     * ControlPanelService in the foreground, passing the notification and its id as extras;
     * posting is then left to that service. createNotificationChannel does nothing to a channel
     * that already exists.
     */
    public final void postNotification(Notification nt, int notifyId) {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager == null) {
            Log.e(LOG_TAG, "notificationManager is null");
            return;
        }
        if (channelCreated) {
            LogUtils.logInfo(LOG_TAG, "notify directly");
            notificationManager.notify(notifyId, nt);
        } else {
            LogUtils.logInfo(LOG_TAG, "create notification channel");
            NotificationChannel channel = new NotificationChannel(CHANNEL_FOR_DEFAULT,
                    context.getResources().getString(R.string.notification_type_default),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Intent intent = new Intent(context, ControlPanelService.class);
            intent.putExtra("EXTRA_NOTIFICATION", nt);
            intent.putExtra("EXTRA_NOTIFICATION_ID", notifyId);

            context.startForegroundService(intent);
        }
    }

    /**
     * Ignores ids that do not match the current session, so a late clear for an old channel cannot
     * end a newer one. For example, with connState.channelId 5, a call with 3 only logs and
     * returns. On a match it stops the service, cancels the channel's notification and id
     * 19088758, unregisters the receiver and ends the session.
     */
    public final synchronized void clearConnNotification(int channelId) {
        LogUtils.logInfo(LOG_TAG, "clearConnNotification, channelId=" + channelId);
        readLock.lock();
        try {
            if (connState == null || connState.channelId != channelId) {
                Log.w(LOG_TAG, "invalid channelId");
                return;
            }
        } finally {
            readLock.unlock();
        }

        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager == null) {
            Log.e(LOG_TAG, "null notification manager");
            return;
        }

        stopControlPanelService();
        notificationManager.cancel(channelId);
        notificationManager.cancel(19088758);
        unregisterHandoffReceiver();
        connected = false;
        writeLock.lock();
        try {
            connState = null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The counterpart of clearConnNotification: connState names the connected channel, connected
     * lets showConnNotification post, and the receiver takes the buttons' broadcasts.
     */
    public final synchronized void startConnNotification(int channelId, boolean recordEnabled) {
        LogUtils.logInfo(LOG_TAG, "startConnNotification, channelId=" + channelId);
        writeLock.lock();
        try {
            connState = new ConnectionState(channelId, recordEnabled);
        } finally {
            writeLock.unlock();
        }
        connected = true;
        // Registration comes after connState is set because registerHandoffReceiver reads
        // recordEnabled to decide whether ACTION_START_RECORD joins the filter.
        registerHandoffReceiver();
    }

    /**
     * The filter is built only at the first registration; a later session with a different
     * recordEnabled keeps the old filter until the receiver is unregistered.
     */
    public final synchronized void registerHandoffReceiver() {
        if (receiverRegistered) {
            Log.w(LOG_TAG, "already registered");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT");
        intentFilter.addAction("ACTION_MEDIA_SWITCH");
        intentFilter.addAction("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION");

        readLock.lock();
        try {
            if (connState != null && connState.recordEnabled) {
                intentFilter.addAction("ACTION_START_RECORD");
            }
        } finally {
            readLock.unlock();
        }

        // Only senders holding that permission can reach this receiver, and a null scheduler means
        // onReceive runs on the main thread.
        context.registerReceiver(this, intentFilter,
                "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS", null);
        receiverRegistered = true;
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        String actionType = intent.getAction();
        int channelId = CollaborationUtils.readIntExtra(intent, "key_notify_id", CHANNEL_ID_STUB);
        LogUtils.logInfo(LOG_TAG, "received broadcast message, action " + actionType + ", channelId " + channelId);
        if (actionType == null) {
            return;
        }

        if (callback == null) {
            return;
        }

        // each action is forwarded as a message to the handler of the owning PcLogic
        switch (actionType) {
            case "ACTION_START_RECORD": {
                PcLogic.NotificationCallback notificationCallback = (PcLogic.NotificationCallback) callback;
                // Message what 20 carries channelId in arg1 and a kind in arg2: 8 here, 13 for a
                // media switch and 0 for a disconnect.
                Message message = notificationCallback.owner.handler.obtainMessage(20, channelId, 8);
                notificationCallback.owner.handler.sendMessage(message);
                break;
            }
            case "ACTION_MEDIA_SWITCH": {
                // Missing extras fall back to 0 and false.
                int msgResId = CollaborationUtils.readIntExtra(intent, "key_msg_res_id", 0);
                boolean buttonShown = CollaborationUtils.readBooleanExtra(intent, "key_button_shown", false);
                PcLogic.NotificationCallback notificationCallback = (PcLogic.NotificationCallback) callback;
                PcLogic.MediaSwitchInfo switchInfo = new PcLogic.MediaSwitchInfo();
                switchInfo.msgResId = msgResId;
                switchInfo.buttonShown = buttonShown;
                // The same what 20 as the other buttons, with the MediaSwitchInfo attached as obj.
                Message message = notificationCallback.owner.handler.obtainMessage(20, channelId, 13, switchInfo);
                notificationCallback.owner.handler.sendMessage(message);
                break;
            }
            case "ACTION_DISCONNECT": {
                PcLogic.NotificationCallback notificationCallback = (PcLogic.NotificationCallback) callback;
                Message message = notificationCallback.owner.handler.obtainMessage(20, channelId, 0);
                notificationCallback.owner.handler.sendMessage(message);
                break;
            }
            case "huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION": {
                // Forwarded only when the enable extra is false or absent; message 43 carries the
                // channel id boxed as obj instead of in arg1.
                if (!intent.getBooleanExtra("enable", false)) {
                    PcLogic.NotificationCallback notificationCallback = (PcLogic.NotificationCallback) callback;
                    Message message = notificationCallback.owner.handler.obtainMessage(43, Integer.valueOf(channelId));
                    notificationCallback.owner.handler.sendMessage(message);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The flag avoids calling unregisterReceiver on a receiver that is not registered, which would
     * throw IllegalArgumentException.
     */
    public final synchronized void unregisterHandoffReceiver() {
        if (!receiverRegistered) {
            Log.w(LOG_TAG, "already unregistered");
            return;
        }

        LogUtils.logInfo(LOG_TAG, "unregisterReceiver");
        context.unregisterReceiver(this);
        receiverRegistered = false;
    }
    /**
     * Posts the live notification under ControlPanelManager.instance.status and marks it shown. It
     * then restarts the hourly refresh: any earlier Timer is cancelled, which also ends its
     * thread, and a new LiveNotificationTimerTask holding this helper is scheduled with its first
     * run after one hour.
     */
    public final void popLiveNotification(boolean force) {
        Notification liveNtf;
        SinkLogHelper.logStringAndFlag("popLiveNotification, isToCreate=", force, LOG_TAG);
        if (force && !liveNotificationShown) {
            liveNtf = buildLiveNotification(buildLiveBundle(0, getCapsuleStatus(), true));
        } else {
            liveNtf = buildLiveNotification(buildLiveBundle(1, getCapsuleStatus(), true));
        }

        readLock.lock();
        try {
            postNotification(liveNtf, ControlPanelManager.instance.status);
            liveNotificationShown = true;
            liveNotificationActive = true;
        } finally {
            readLock.unlock();
        }
        // Without this cancel, each pop would leave one more Timer running its own task.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        liveTimerTask = new LiveNotificationTimerTask(this);
        timer.schedule(liveTimerTask,
                update_live_notification_interval, update_live_notification_interval);
    }

    /**
     * Reposts with operation 1 and the given capsule status, with no remind; nothing happens
     * unless a live notification is already shown and a session still exists in connState.
     */
    public final void updateLiveNotification(int state) {
        Notification liveNtf;
        if (!liveNotificationShown) {
            Log.e(LOG_TAG, "live notification is not visible");
            return;
        }

        TextHelper.logDebugStringInt("updateLiveNotification, capsuleStatus=", state, LOG_TAG);
        liveNtf = buildLiveNotification(buildLiveBundle(1, state, false));
        readLock.lock();
        try {
            if (connState != null) {
                postNotification(liveNtf, ControlPanelManager.instance.status);
                liveNotificationShown = true;
                liveNotificationActive = true;
            }
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Tears down the live state: cancels the refresh task, resets both flags, and if the control
     * panel is running broadcasts a request to close it. It then either stops the service when
     * disconnected or brings back the connection notification for the current channel, unless the
     * panel is paused.
     */
    public final void clearLiveNotification() {
        if (!liveNotificationShown) {
                LogUtils.logInfo(LOG_TAG, "clearLiveNotification: no live notification");
            return;
        }

        LogUtils.logInfo(LOG_TAG, "clearLiveNotification");
        if (liveTimerTask != null) {
            // Only the task is cancelled here; the Timer is cancelled when popLiveNotification
            // replaces it.
            liveTimerTask.cancel();
        }

        liveNotificationShown = false;
        liveNotificationActive = false;

        ControlPanelManager man = ControlPanelManager.instance;
        if (man.controlPanelRunning) {
            if (man.context == null) {
                Log.e("Handoff-ControlPanelManager", "sendBroadcastClearControlPanel: context is null");
            } else {
                Intent intent = new Intent("com.android.server.action.COLLABORATION_DISCONNECTION");
                man.context.sendBroadcast(intent, "com.huawei.pcassistant.permission.DISCONNECT_PANEL");
                LogUtils.logInfo("Handoff-ControlPanelManager",
                        "sendBroadcastClearControlPanel: clear the control panel");
            }
        }
        if (!connected) {
            stopControlPanelService();
            LogUtils.logInfo(LOG_TAG, "Disconnected, clear all notification");
            return;
        }

        // -1 marks no session: it stays -1 when connState is null, and then nothing is reposted.
        int channelId = -1;
        boolean buttonShown = false;

        readLock.lock();
        try {
            if (connState != null) {
                channelId = connState.channelId;
                buttonShown = connState.buttonShown;
            }
        } finally {
            readLock.unlock();
        }

        if (channelId != -1) {
            ControlPanelManager controlPanelManager = ControlPanelManager.instance;
            if (!controlPanelManager.paused) {
                // The device name comes from BrariLia.lastHash, the same value used in the live
                // notification's title.
                showConnNotification(channelId, BrariLia.lastHash, buttonShown);
            }
        }
    }

    /**
     * Data for one session. buttonShown starts false and is read by clearLiveNotification as the
     * flag for the intelligent-life tap target; recordEnabled decides whether the record button
     * and its broadcast action exist.
     */
    public static final class ConnectionState {
        public boolean buttonShown;
        public boolean recordEnabled;

        public int channelId;

        public ConnectionState(int id, boolean en) {
            this.channelId = id;
            buttonShown = false;
            recordEnabled = en;
        }
    }

}
