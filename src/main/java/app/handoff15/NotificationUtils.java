/*
 * Builds, posts and cancels the app's notifications: the connected-device status with its group
 * summary, an audio-continuity status over the lock screen, the received-file notice and the
 * file-transfer progress bar. One shared instance from getInstance holds the first context passed
 * in, the NotificationManager and the media-switch flag, which the constructor derives and
 * setMediaSwitchToSource later changes. Every show method starts from createNotificationBuilder
 * for the channel, group, icon and header name, then adds its own title, text and actions. Taps
 * and buttons are PendingIntents aimed at one service by createServiceIntent, told apart by action
 * string and request code.
 */
package app.handoff15;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.huawei.android.app.StatusBarManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;

import handoff.protocol.ChipCapabilities;
import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;
import app.device.HandoffUtils;
import capsule.CapsuleStateManager;
import app.brarilia.BrariLia;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

import java.util.Locale;
import java.util.Objects;

public final class NotificationUtils {
    public static final String TAG = TextHelper.appendSimpleName(NotificationUtils.class, TextHelper.startBuilder("Handoff-"));
    public static final Uri REMOTE_URI = Uri.parse("content://com.android.systemui.remote");
    public static final int[] NOTIFICATION_IDS = {19088746, 19088747, 19088748, 19088754};
    /**
     * Id of the lock-screen status notification of audio continuity.
     */
    public static final int LOCK_SCREEN_NOTIFICATION_ID = 19088761;
    /**
     * Read once when the class loads; showConnectedNotification needs it, together with
     * isDmsdpEnabled and capability entry 18, before it counts the camera/mic switch as supported.
     */
    public static final boolean mSupportsCameraMic = CastFeatures.isCameraMicSwitchEnabled();
    /**
     * Written only inside getInstance under the class lock; volatile so a finished instance is
     * seen by other threads.
     */
    public static volatile NotificationUtils sInstance = null;
    public Context mContext;
    /**
     * Only 6 and 7 pick a special large icon for a type-1 remote in showConnectedNotification; any
     * other value, including the default -1, gives the generic PC image.
     */
    public int mDeviceType = -1;
    /**
     * Set by showConnectedNotification to the remote name, or the last paired name when that is
     * null, and used in the connected title.
     */
    public String mDeviceName;
    /**
     * Read and written through the synchronized accessors; the constructor gives it its first
     * value.
     */
    public volatile boolean mIsMediaSwitchToSource = false;
    public NotificationManager mNotificationManager;

    /**
     * With a null context the constructor returns at once, leaving mContext and
     * mNotificationManager null and the flag false; getInstance still caches that instance.
     */
    public NotificationUtils(Context context) {
        boolean z = true;
        if (context == null) {
            Log.e(TAG, "context is null.");
            return;
        }
        this.mContext = context;
        Object systemService = context.getSystemService("notification");
        // Left null if the service is missing or of another type; cancelAll,
        // cancelLockScreenNotification and showLockScreenStatusNotification check for that, while
        // the other methods expect it non-null.
        if (systemService instanceof NotificationManager) {
            this.mNotificationManager = (NotificationManager) systemService;
        }
        // With isDmsdpEnabled the flag depends on the paired device: a type-1 remote gives false,
        // and any other type gives true only when ro.logsystem.usertype is 5 or 6. For example,
        // type 2 with the property unset reads 0 and gives false. Without isDmsdpEnabled the flag
        // is true.
        if (ChipCapabilities.isDmsdpEnabled(this.mContext)) {
            int i = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
            if (HandoffManager.getInstance().getRemotePairedDevicesType(context) == 1) {
                this.mIsMediaSwitchToSource = false;
                return;
            } else if (i != 5 && i != 6) {
                z = false;
            }
            this.mIsMediaSwitchToSource = z;
            return;
        }
        this.mIsMediaSwitchToSource = true;
        LogUtils.logInfo(TAG, "NotificationUtils mIsMediaSwitchToSource default true.");
    }

    /**
     * Asks the system UI provider at REMOTE_URI for its panel state through ContentResolver.call
     * and collapses the panels only when the returned bundle reports the notification panel
     * expanded. A null bundle, a false flag or any exception is logged and otherwise ignored, so
     * calling this with the panel closed does nothing.
     */
    public static void collapsePanels(Context context) {
        LogUtils.logInfo(TAG, "start collaps panels");
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        try {
            if (context.getContentResolver() != null) {
                Bundle call = context.getContentResolver().call(REMOTE_URI, "getPanelState", null, null);
                if (call != null) {
                    if (call.getBoolean("isNotificationsPanelExpand")) {
                        StatusBarManagerEx.collapsePanels(context);
                        return;
                    }
                }
                Log.e(TAG, "bundle is null or expand is false");
                return;
            }
            Log.e(TAG, "context.getContentResolver() is null");
        } catch (Exception unused) {
            Log.e(TAG, "get bundle exception");
        }
    }

    /**
     * Draws the resource's drawable into a new ARGB_8888 bitmap of its intrinsic size, with bounds
     * covering the whole canvas. Returns null when no drawable is found; the drawable needs a
     * positive intrinsic width and height, because Bitmap.createBitmap throws
     * IllegalArgumentException for zero or negative sizes.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Only the context of the first call is used; later calls return the cached instance and
     * ignore their argument, even when that first context was null.
     */
    public static synchronized NotificationUtils getInstance(Context context) {
        NotificationUtils notificationUtils;
        synchronized (NotificationUtils.class) {
            if (sInstance == null) {
                Log.w(TAG, "getInstance: instance is null");
                sInstance = new NotificationUtils(context);
                notificationUtils = sInstance;
            } else {
                notificationUtils = sInstance;
            }
        }
        return notificationUtils;
    }

    public static Intent createServiceIntent() {
        Intent intent = new Intent();
        // An explicit component, so every PendingIntent built from it goes to that one service;
        // the action and extras set by each caller tell the requests apart.
        intent.setComponent(new ComponentName("com.huawei.pcassistant", "com.huawei.pcassistant.service.MainService"));
        return intent;
    }

    public final void cancelAll() {
        LogUtils.logInfo(TAG, "cancelAll");
        if (this.mNotificationManager != null) {
            this.mNotificationManager.cancelAll();
        } else {
            Log.e(TAG, "mNotificationManager is null");
        }
    }

    /**
     * Removes the received-file notification, which showReceiveFileNotification posts under the
     * same id; mNotificationManager must be non-null here.
     */
    public final void cancelNotification() {
        LogUtils.logInfo(TAG, "cancelNotification notifyId 19088754");
        this.mNotificationManager.cancel(19088754);
    }

    /**
     * 201326592 is FLAG_IMMUTABLE (0x04000000) plus FLAG_UPDATE_CURRENT (0x08000000). The request
     * code keeps this PendingIntent apart from others with the same action, and an existing
     * match gets its extras replaced by bundle.
     */
    public final Notification.Action createAction(Context context, Bundle bundle, String action, String title, int requestCode) {
        Intent createServiceIntent = createServiceIntent();
        createServiceIntent.setAction(action);
        createServiceIntent.putExtras(bundle);
        return new Notification.Action.Builder(null, title, PendingIntent.getService(context, requestCode, createServiceIntent, 201326592)).build();
    }

    /**
     * Every button made here uses request code 19088751, so two buttons stay separate
     * PendingIntents only because their action strings differ; the connected tap intent shares
     * that code and differs by its CONNECTED_PENDING_CLICK action.
     */
    public final Notification.Action createServiceAction(Context context, String action, String title) {
        Intent createServiceIntent = createServiceIntent();
        createServiceIntent.setAction(action);
        return new Notification.Action.Builder(null, title, PendingIntent.getService(context, 19088751, createServiceIntent, 201326592)).build();
    }

    /**
     * Type-2 remotes get notification_prompt_info_new; every other type, unknown ones included,
     * gets click_to_view_more_features.
     */
    public final String getPromptText(Context context) {
        return HandoffManager.getInstance().getRemotePairedDevicesType(context) == 2 ? context.getResources().getString(R.string.notification_prompt_info_new) : context.getResources().getString(R.string.click_to_view_more_features);
    }

    public final synchronized boolean isVirtualDeviceSwitchButtonShow() {
        LogUtils.logInfo(TAG, "getIsVirtualDeviceSwitchButtonShow : false");
        return false;
    }

    public final synchronized boolean isMediaSwitchToSource() {
        LogUtils.logInfo(TAG, "getMediaSwitchToSource : " + this.mIsMediaSwitchToSource);
        return this.mIsMediaSwitchToSource;
    }

    /**
     * Each builder registers its channel, joins the group as a non-summary child, gets low
     * priority (-1, PRIORITY_LOW) and is stamped with the current time. When ongoing is set the notification is ongoing
     * and alerts only the first time its id is posted, so re-posting to refresh it stays silent.
     */
    public final Notification.Builder createNotificationBuilder(boolean ongoing, String channelId, String channelName, int importance) {
        Notification.Builder builder = new Notification.Builder(this.mContext);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this before every notification is allowed.
        this.mNotificationManager.createNotificationChannel(notificationChannel);
        builder.setChannelId(channelId);
        // Joins the shared group as a child; summary builders turn the flag on afterwards with
        // setNotificationGroup(builder, true).
        setNotificationGroup(builder, false);
        builder.setSmallIcon(R.drawable.huawei_share_noti_ic);
        builder.setPriority(-1);
        builder.setWhen(System.currentTimeMillis());
        if (ongoing) {
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
        }
        // android.substName replaces the app name shown in the notification header:
        // brand-customized builds use app_name_sp, others notification_pc_name.
        Bundle bundle = new Bundle();
        if (EmuiUtils.isBrandCustomized()) {
            bundle.putString("android.substName", this.mContext.getResources().getString(R.string.app_name_sp));
        } else {
            bundle.putString("android.substName", this.mContext.getResources().getString(R.string.notification_pc_name));
        }
        builder.addExtras(bundle);
        return builder;
    }

    /**
     * All notifications share one group key, so the summary built with isSummary true gathers them. The
     * key is a localized string, so the summary and its children must read the same resource.
     */
    public final void setNotificationGroup(Notification.Builder builder, boolean isSummary) {
        if (EmuiUtils.isBrandCustomized()) {
            builder.setGroup(this.mContext.getResources().getString(R.string.app_name_sp));
        } else {
            builder.setGroup(this.mContext.getResources().getString(R.string.app_name));
        }
        builder.setGroupSummary(isSummary);
    }

    /**
     * The flag is stored first, then the control panel is asked for its video switch broadcast and
     * the capsule state manager for a media-switch refresh, so both are prompted only after the
     * new value is in place.
     */
    public final synchronized void setMediaSwitchToSource(boolean mediaSwitchToSource) {
        LogUtils.logInfo(TAG, "setMediaSwitchToSource : " + mediaSwitchToSource);
        this.mIsMediaSwitchToSource = mediaSwitchToSource;
        ControlPanelManager.instance.sendVideoSwitchBroadcast();
        CapsuleStateManager.getInstance().sendMsgRefreshMediaSwitch();
    }

    /**
     * Posts the ongoing connected-device notification under id 19088751 and its group summary
     * under 19088758. Nothing is posted when handoff is not connected, when the remote type is 2,
     * or when no last paired MAC address is stored. The tap intent carries that address; the
     * buttons are disconnect, plus record when the stored preference allows it.
     */
    public final void showConnectedNotification() {
        LogUtils.logInfo(TAG, "showConnectedNotification ...");
        if (!HandoffConnMgr.getInstance().isHandoffConnected()) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("handoff is disConnected :").append(HandoffConnMgr.getInstance().isHandoffConnected()).toString());
            return;
        }
        String lastPairedDevicesName = HandoffManager.getInstance().getLastPairedDevicesName(this.mContext);
        String remotePairedDevicesName = HandoffManager.getInstance().getRemotePairedDevicesName(this.mContext);
        // Falls back to the last paired name when the remote reports none.
        if (remotePairedDevicesName == null) {
            remotePairedDevicesName = lastPairedDevicesName;
        }
        this.mDeviceName = remotePairedDevicesName;
        // The notification is built only for a remote type other than 2; with type 2 the method
        // ends after storing the name.
        if (HandoffManager.getInstance().getRemotePairedDevicesType(this.mContext) != 2) {
            String lastPairedDeviceMacAddress = HandoffManager.getInstance().getLastPairedDeviceMacAddress(this.mContext);
            int i = 0;
            HandoffManager.getInstance().isLastPairedClientVersionLow(this.mContext);
            // A null or empty address ends the method before anything is built or posted.
            if (lastPairedDeviceMacAddress == null || "".equals(lastPairedDeviceMacAddress)) {
                Log.e(TAG, "pairedBtAddress is error");
                return;
            }
            Context context = this.mContext;
            Notification.Builder createNotificationBuilder = createNotificationBuilder(true, "handoff_channel_default", context.getResources().getString(R.string.notification_type_default), 2);
            Bundle bundle = new Bundle();
            bundle.putBoolean("hw_disable_ntf_delete_menu", true);
            createNotificationBuilder.addExtras(bundle);
            createNotificationBuilder.setSmallIcon(R.drawable.huawei_share_noti_ic);
            if (this.mContext != null) {
                int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(this.mContext);
                // The large icon for a type-1 remote follows mDeviceType: 6 gives the desktop
                // image, 7 the all-in-one image, anything else the generic PC image; type 2 gets
                // the pad image and other types none.
                if (remotePairedDevicesType == 1) {
                    if (this.mDeviceType == 6) {
                        createNotificationBuilder.setLargeIcon(loadBitmap(this.mContext, R.drawable.desktop_notification_image));
                    } else if (this.mDeviceType == 7) {
                        createNotificationBuilder.setLargeIcon(loadBitmap(this.mContext, R.drawable.all_in_one_pc_notification_image));
                    } else {
                        createNotificationBuilder.setLargeIcon(loadBitmap(this.mContext, R.drawable.pc_notification_image));
                    }
                } else if (remotePairedDevicesType == 2) {
                    createNotificationBuilder.setLargeIcon(loadBitmap(this.mContext, R.drawable.pad_notification_image));
                } else {
                    LogUtils.logInfo(TAG, "don't care");
                }
            }
            createNotificationBuilder.setDefaults(3);
            createNotificationBuilder.setContentTitle(context.getString(R.string.tv_state_connected, new Object[]{this.mDeviceName}));
            // The prompt line and its expanded big-text copy appear only when the phone has NFC
            // and the last paired client version is not low.
            if (HandoffUtils.hasNfcFeature(context) && !HandoffManager.getInstance().isLastPairedClientVersionLow(context)) {
                createNotificationBuilder.setContentText(getPromptText(context));
                android.app.Notification.BigTextStyle bigTextStyle = new android.app.Notification.BigTextStyle();
                bigTextStyle.bigText(getPromptText(context));
                createNotificationBuilder.setStyle(bigTextStyle);
            }
            int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(this.mContext);
            // each index of the remote capability bytes is a feature flag, 1 means supported
            byte[] capabilities = HandoffUtils.remoteCapabilities;
            StringBuilder sb = new StringBuilder();
            sb.append("pc support intelligent : ");
            // Logged only: entry 26 counts as supported when the array has at least 27 entries and
            // that entry is 1. The length check runs first, so an array of 20 entries yields false
            // without indexing.
            sb.append(capabilities != null && capabilities.length - 1 >= 26 && capabilities[26] == 1);
            sb.append(",remoteDeviceType:");
            sb.append(remotePairedDevicesType);
            LogUtils.logInfo(TAG, sb.toString());
            Intent createServiceIntent = createServiceIntent();
            createServiceIntent.setAction("CONNECTED_PENDING_CLICK");
            // The paired address travels in SHOW_ICONNECT, and the tap uses the notification's own
            // id as its request code.
            createServiceIntent.putExtra("SHOW_ICONNECT", lastPairedDeviceMacAddress);
            createNotificationBuilder.setContentIntent(PendingIntent.getService(context, 19088751, createServiceIntent, 201326592));
            createNotificationBuilder.addAction(createServiceAction(context, "DISCONNECT", getDisconnectedText(context)));
            if (HandoffManager.getInstance().getRemotePairedDevicesType(context) == 2) {
                if (!isMediaSwitchToSource()) {
                    createNotificationBuilder.addAction(createServiceAction(context, "MEDIA_SWITCH", context.getResources().getString(R.string.info_msg_action_switch_meida_phone)));
                } else {
                    createNotificationBuilder.addAction(createServiceAction(context, "MEDIA_SWITCH", context.getResources().getString(R.string.info_msg_action_switch_meida_pad)));
                }
            } else {
                if (HandoffManager.getInstance().getRemotePairedDevicesType(context) == 1) {
                    byte[] cameraCapabilities = HandoffUtils.remoteCapabilities;
                    // The camera/mic switch counts as supported only when mSupportsCameraMic and
                    // isDmsdpEnabled hold and the array has at least 19 entries with entry 18
                    // equal to 1.
                    if (!mSupportsCameraMic || !ChipCapabilities.isDmsdpEnabled(context) || !(cameraCapabilities != null && cameraCapabilities.length - 1 >= 18 && cameraCapabilities[18] == 1)) {
                        LogUtils.logInfo(TAG, "getIsSupportCameraMicSwitch false");
                    } else {
                        LogUtils.logInfo(TAG, "getIsSupportCameraMicSwitch true");
                        i = 1;
                    }
                    if (i != 0) {
                        isVirtualDeviceSwitchButtonShow();
                    }
                }
                LogUtils.checkModuleLoggable(TAG);
                if (HandoffManager.getInstance().getRemotePairedDevicesType(context) == 1) {
                    isVirtualDeviceSwitchButtonShow();
                    byte[] multiCapabilities = HandoffUtils.remoteCapabilities;
                    // With Wi-Fi Direct enabled, capability entry 12 equal to 1 and NFC present,
                    // this big-text style replaces the prompt style set earlier; the collapsed
                    // prompt text from setContentText stays.
                    if (ChipCapabilities.isWifiDirectEnabled(this.mContext) && multiCapabilities != null && multiCapabilities.length - 1 >= 12 && multiCapabilities[12] == 1 && HandoffUtils.hasNfcFeature(this.mContext)) {
                        LogUtils.logInfo(TAG, "notification pc open multi");
                        android.app.Notification.BigTextStyle bigTextStyle2 = new android.app.Notification.BigTextStyle();
                        bigTextStyle2.bigText(context.getResources().getString(R.string.notification_pc_open_multi));
                        createNotificationBuilder.setStyle(bigTextStyle2);
                    }
                }
            }
            Objects.requireNonNull(HandoffManager.getInstance());
            // The record button is added only when the stored key_pc_video_record_ability flag is
            // true; an absent key counts as false.
            if (context.getSharedPreferences("coffee_mate_preference", 0).getBoolean("key_pc_video_record_ability", false)) {
                createNotificationBuilder.addAction(createServiceAction(context, "START_RECORD", this.mContext.getResources().getString(R.string.notification_record_video)));
            }
            // The summary is a second builder on the same channel, switched to group summary so
            // the child posted next is gathered under it; auto-cancel is off so tapping it does
            // not remove it.
            Notification.Builder summaryBuilder = createNotificationBuilder(true, "handoff_channel_default", this.mContext.getResources().getString(R.string.notification_type_default), 2);
            setNotificationGroup(summaryBuilder, true);
            summaryBuilder.setSmallIcon(R.drawable.huawei_share_noti_ic);
            summaryBuilder.setAutoCancel(false);
            // The summary goes out before the child. Both ids are fixed, so a later call replaces
            // these two notifications instead of adding more.
            this.mNotificationManager.notify(19088758, summaryBuilder.build());
            this.mNotificationManager.notify(19088751, createNotificationBuilder.build());
            StringBuilder sb2 = new StringBuilder();
            sb2.append("showConnectNotification: btAddr = ");
            // Only a masked form of the address reaches the log.
            sb2.append(CommUtils.maskBtAddress(lastPairedDeviceMacAddress));
            LogUtils.logInfo(TAG, sb2.toString());
        }
    }

    /**
     * Both paths cancel the transfer notification 19088745. With pcToPhone true, the pc-to-phone flag is
     * also set to true if it is not already set.
     */
    public final void showFileShareEndNotification(boolean pcToPhone) {
        LogUtils.logInfo(TAG, "showFileShareEndNotification");
        if (!pcToPhone) {
            this.mNotificationManager.cancel(19088745);
            return;
        }
        this.mNotificationManager.cancel(19088745);
        if (!HandoffManager.getInstance().isPcToPhoneTransmission(this.mContext)) {
            HandoffManager.getInstance().setPcToPhoneTransmission(this.mContext, pcToPhone);
        }
    }

    /**
     * Status of an audio continuity connection shown over the lock screen: "connecting" while
     * loading, else connected (result code 0) or failed. Re-posting refreshes it silently.
     */
    public final void showLockScreenStatusNotification(String deviceName, boolean isLoading, int resultCode) {
        // Guards against an instance built from a null context or without a NotificationManager;
        // in that case nothing is posted.
        if (this.mContext == null || this.mNotificationManager == null) {
            Log.e(TAG, "showLockScreenStatusNotification: not initialised");
            return;
        }
        Notification.Builder builder = createNotificationBuilder(true, "handoff_channel_default",
                this.mContext.getResources().getString(R.string.notification_type_default), 3);
        builder.setSmallIcon(R.drawable.connection);
        // Public visibility shows the full title and text on a secure lock screen instead of a
        // redacted version.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        String title;
        // isLoading wins over resultCode: loading with resultCode 5 still reads connecting; when
        // not loading, 0 gives the connected title with deviceName and any other code, such as -1,
        // gives the failed title.
        if (isLoading) {
            title = this.mContext.getString(R.string.bottomtitle_text_connecting);
        } else if (resultCode == 0) {
            title = this.mContext.getString(R.string.title_text_connected, deviceName);
        } else {
            title = this.mContext.getString(R.string.title_text_connect_failed);
        }
        builder.setContentTitle(title);
        // While loading, the device name is shown as the text line, since the connecting title is
        // built without it.
        if (isLoading && deviceName != null) {
            builder.setContentText(deviceName);
        }
        this.mNotificationManager.notify(LOCK_SCREEN_NOTIFICATION_ID, builder.build());
        LogUtils.logInfo(TAG, "showLockScreenStatusNotification loading: " + isLoading + ", result: " + resultCode);
    }

    public final void cancelLockScreenNotification() {
        if (this.mNotificationManager != null) {
            this.mNotificationManager.cancel(LOCK_SCREEN_NOTIFICATION_ID);
        }
    }

    /**
     * The title names BrariLia.lastHash. The text is the plural count for more than one file,
     * otherwise the file name taken from filePath, otherwise nothing. The tap and the dismiss go to the
     * service with request code 19088754, and the action button with request code 19088755.
     */
    public final void showReceiveFileNotification(String filePath, int fileCount) {
        // Not ongoing, so the user can swipe it away, which fires the delete intent set below.
        Notification.Builder createNotificationBuilder = createNotificationBuilder(false, "handoff_channel_default", this.mContext.getResources().getString(R.string.notification_type_default), 2);
        createNotificationBuilder.getExtras().putBoolean("hw_enable_small_icon", true);
        createNotificationBuilder.setSmallIcon(R.drawable.icon_pc);
        createNotificationBuilder.setContentTitle(this.mContext.getResources().getString(R.string.notification_receive_files, new Object[]{BrariLia.lastHash}));
        // With 3 files the text is the plural string for 3; with 0 or 1 file and a path such as
        // /x/Photo.JPG it is photo.jpg, because getFileName lowercases; with a null path the text
        // is left unset.
        if (fileCount > 1) {
            String quantityString = this.mContext.getResources().getQuantityString(R.plurals.notification_msg_receive_files, fileCount, new Object[]{Integer.valueOf(fileCount)});
            createNotificationBuilder.setContentText(String.format(Locale.ENGLISH, quantityString.toString(), new Object[]{Integer.valueOf(fileCount)}));
        } else if (filePath != null) {
            createNotificationBuilder.setContentText(OpenFileUtils.getInstance().getFileName(filePath));
        }
        Intent createServiceIntent = createServiceIntent();
        createServiceIntent.setAction("RECEIVE_FILE");
        createServiceIntent.putExtra("RECEIVE_FILE", filePath);
        // Click type 1 marks the tap, while the action button below carries 2 in its bundle; apart
        // from the request code this is the only difference between the two, since both use the
        // RECEIVE_FILE action.
        createServiceIntent.putExtra("RECEIVE_FILE_CLICK_TYPE", 1);
        createNotificationBuilder.setContentIntent(PendingIntent.getService(this.mContext, 19088754, createServiceIntent, 201326592));
        Intent deleteIntent = createServiceIntent();
        // The dismiss intent shares request code 19088754 with the tap but has its own action, so
        // it stays a separate PendingIntent.
        deleteIntent.setAction("DELETE_FILE_NOTIFICATION");
        createNotificationBuilder.setDeleteIntent(PendingIntent.getService(this.mContext, 19088754, deleteIntent, 201326592));
        Bundle bundle = new Bundle();
        bundle.putString("RECEIVE_FILE", filePath);
        bundle.putInt("RECEIVE_FILE_CLICK_TYPE", 2);
        Context context = this.mContext;
        createNotificationBuilder.addAction(createAction(context, bundle, "RECEIVE_FILE", context.getResources().getString(R.string.notification_receive_file_click), 19088755));
        // Posted under 19088754, the id cancelNotification removes, so a new file replaces the
        // previous notice.
        this.mNotificationManager.notify(19088754, createNotificationBuilder.build());
        TextHelper.logDebugStrings("showReceiveFileNotification: filePath = ", filePath, TAG);
    }

    /**
     * progress is the percent done, 0 to 100, because the maximum is 100. The notification is ongoing and
     * alerts once, so repeated updates on id 19088756 neither alert again nor can be swiped away.
     */
    public final void showProgressNotification(int progress) {
        // Uses the handoff_channel_other channel, unlike every other notification in this class.
        Notification.Builder createNotificationBuilder = createNotificationBuilder(true, "handoff_channel_other", this.mContext.getResources().getString(R.string.notification_type_other), 2);
        createNotificationBuilder.getExtras().putBoolean("hw_enable_small_icon", true);
        createNotificationBuilder.setSmallIcon(R.drawable.icon_pc);
        createNotificationBuilder.setContentTitle(this.mContext.getResources().getString(R.string.notification_receiving_file, new Object[]{BrariLia.lastHash}));
        // false keeps the bar determinate; for example, progress 45 fills 45 of 100.
        createNotificationBuilder.setProgress(100, progress, false);
        Bundle bundle = new Bundle();
        // The cancel button carries the progress notification's own id in CANCEL_SEND_FILES and
        // uses that id as its request code too.
        bundle.putInt("CANCEL_SEND_FILES", 19088756);
        Context context = this.mContext;
        createNotificationBuilder.addAction(createAction(context, bundle, "CANCEL_SEND_FILES", context.getResources().getString(R.string.notification_progress_button_cancal), 19088756));
        this.mNotificationManager.notify(19088756, createNotificationBuilder.build());
    }

    /**
     * Label for the DISCONNECT button on the connected notification.
     */
    public final String getDisconnectedText(Context context) {
        return context.getResources().getString(R.string.device_disconnected);
    }
}
