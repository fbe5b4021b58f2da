/*
 * Listens for notification-tray, screen-off and shutdown broadcasts through one lazily created
 * instance, and sends each action to its handler. register builds the IntentFilter and attaches
 * the receiver once, guarded by the registered flag. unregister detaches it, and both methods need
 * a non-null Context. onReceive sends screen-off to the GuideCallback and shutdown to media and
 * connection teardown. Notification taps either cancel a notification or go to
 * handleClickStatusBarEvent, and file-send cancellations go to handleCancleSendFiles. The public
 * callback and connector fields are set from outside and are read only when their actions arrive.
 */
package app.handoff6;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.contentshare.pictureshare.service.player.PlayerView;

import app.device.HandoffUtils;

import handoff.protocol.ChipCapabilities;

import app.handoff12.HandoffConnMgr;

import app.handoff15.HandoffManager;
import app.handoff15.IConnectUtils;
import app.handoff15.NotificationUtils;
import app.handoff15.OpenFileUtils;

import app.handoff2.TextHelper;

import util.CommUtils;
import util.LogUtils;

/**
 * 通知状态栏事件
 */
public final class NotificationReceiverManager {

    private static final String TAG = "NotificationReceivers";

    /**
     * 实例
     */
    public static NotificationReceiverManager instance;

    /**
     * 注册标志位
     */
    public boolean registered = false;

    /**
     * 分享回调接口
     */
    public ShareCallback connector;

    /**
     * 屏幕关闭回调
     */
    public GuideCallback callback;

    /**
     * 通知广播接受器
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs for each broadcast that matches the filter. A null intent or a null action ends the
        // call before NotificationUtils is looked up.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                LogUtils.checkModuleLoggable(TAG);
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "onReceive : action is null ");
                return;
            }

            LogUtils.checkModuleLoggable(TAG);
            // Fetched once up front and used by the open_touch_directory branch; the to_Store
            // branch looks it up again.
            NotificationUtils notificationUtils = NotificationUtils.getInstance(context);

            // Only the six actions handled below do any work. Any other action that passes the
            // filter, such as clear_iConnect_counter, reaches the default branch, which only
            // checks log settings.
            switch (action) {
                case "android.intent.action.SCREEN_OFF":
                    // callback stays null until a caller assigns it, so screen-off is ignored
                    // until then.
                    if (callback != null) {
                        callback.onGuideRequested();
                    }
                    break;

                case "android.intent.action.ACTION_SHUTDOWN":
                    // 系统关机
                    TextHelper.logDebugStrings("Intent.ACTION_SHUTDOWN ", action, TAG);

                    // Releases the player's processor only when one exists, so a shutdown with no
                    // playback skips this step.
                    if (PlayerView.getMp4Processor() != null) {
                        PlayerView.getMp4Processor().release();
                    }
                    // getInstance may return null, and then no connection message is sent. The
                    // PcDeviceManager message below is posted either way.
                    HandoffConnMgr handoffConnMgr = HandoffConnMgr.getInstance();
                    if (handoffConnMgr != null) {
                        handoffConnMgr.sendConnMessage(200, 0, 0, null);
                    }

                    PcDeviceManager.getInstance().postMessage(10);
                    break;

                case "com.huawei.pcassistant.action.open_touch_directory": {
                    //打开触屏文件管理页面
                    OpenFileUtils.getInstance().openFileManager(context);
                    //清除通知栏
                    LogUtils.logInfo(NotificationUtils.TAG, "clearTouchFileEndInfo");
                    // NotificationManager.cancel removes only a notification posted under this
                    // exact id with no tag. A null manager is only logged, and the notification
                    // stays.
                    NotificationManager notificationManager = notificationUtils.mNotificationManager;
                    if (notificationManager != null) {
                        notificationManager.cancel(19088750);
                    } else {
                        Log.w("NotificationUtils", "clearConnect : mNotificationManager is null");
                    }
                    break;
                }

                // The device address is read from an extra with the same name as the action; see
                // handleClickStatusBarEvent.
                case "com.huawei.pcassistant.action.show_iConnect":
                    handleClickStatusBarEvent(context, intent);
                    break;

                case "com.huawei.pcassistant.action.to_Store": {
                    //点击通知栏 取消通知栏消息
                    NotificationManager notificationManager =
                            NotificationUtils.getInstance(context).mNotificationManager;
                    // Tapping this notification clears it by id. A null manager is only logged, so
                    // the notification stays shown.
                    if (notificationManager != null) {
                        notificationManager.cancel(19088752);
                    } else {
                        Log.w(NotificationUtils.TAG, "clearConnect : mNotificationManager is null");
                    }
                    LogUtils.checkModuleLoggable(TAG);
                    break;
                }

                // The extra carries the id of the notification whose transfer should be cancelled.
                case "com.huawei.pcassistant.action.cancel.send.files":
                    handleCancleSendFiles(context, intent);
                    break;

                default:
                    LogUtils.checkModuleLoggable(TAG);
                    break;
            }
        }
    };

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationReceiverManager getInstance() {
        if (instance == null) {
            instance = new NotificationReceiverManager();
        }
        return instance;
    }

    /**
     * 注册通知监听
     *
     * @param ctx ctx
     */
    public void register(Context ctx) {
        // A repeat call after a successful register does nothing, so the same receiver is never
        // added twice.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.huawei.pcassistant.action.open_touch_directory");
            filter.addAction("com.huawei.pcassistant.action.clear_iConnect_counter");
            filter.addAction("com.huawei.pcassistant.action.show_iConnect");
            filter.addAction("com.huawei.pcassistant.action.to_Store");
            filter.addAction("com.huawei.pcassistant.action.cancel.send.files");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SHUTDOWN);
            if (ctx != null) {
                // Only senders that hold this permission can deliver these broadcasts. The null
                // scheduler runs onReceive on the main thread.
                ctx.registerReceiver(receiver, filter, "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS",
                        null);
                // Set only after registering, so a null ctx leaves the flag false and a later call
                // can retry.
                registered = true;
            } else {
                Log.w(TAG, "registerNotificationBroadcastReceiver : mContext is null ");
            }
        }
    }

    /**
     * 反注册通知监听
     *
     * @param ctx ctx
     */
    public void unregister(Context ctx) {
        // Skipped when not registered, because unregisterReceiver throws IllegalArgumentException
        // for an unknown receiver.
        if (registered) {
            if (ctx != null) {
                try {
                    ctx.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unRegisterNotificationBroadcastReceiver : IllegalArgumentException " + e);
                }
                // Cleared even when unregisterReceiver threw, so with a non-null ctx the flag
                // follows the last attempt. A null ctx leaves it set.
                registered = false;
            } else {
                Log.w(TAG, "unRegisterNotificationBroadcastReceiver : mContext is null ");
            }
        }
    }

    /**
     * Starts the user-guide service for the device named in the intent. It combines the tapped
     * address with model ids from the coffee_mate_preference store and the name from
     * HandoffManager. It does nothing when context is null or the last paired client version is
     * low.
     */
    private void handleClickStatusBarEvent(Context context, Intent intent) {
        if (context == null) {
            Log.e(TAG, "handleClickStatusBarEvent context is null.");
            return;
        }

        // May be null when the extra is absent. It is masked for the log and then passed to both
        // encryption helpers.
        String macAddr = intent.getStringExtra(
                "com.huawei.pcassistant.action.show_iConnect");
        // Retrieves the previously paired device model ID and model-specific ID from SharedPreferences.
        HandoffManager mHandoffManager = HandoffManager.getInstance();
        // Mode 0 is Context.MODE_PRIVATE. A missing key yields null, which is put into the guide
        // intent as a null extra.
        String modelId = context.getSharedPreferences("coffee_mate_preference", 0)
                .getString("key_last_paired_devices_model_id", null);
        String subModelId = context.getSharedPreferences("coffee_mate_preference", 0)
                .getString("key_last_paired_devices_sub_model_id", null);
        String deviceName = mHandoffManager.getLastPairedDevicesName(context);
        LogUtils.logInfo(TAG, TextHelper.startBuilder("macAdd : ")
                .append(CommUtils.maskBtAddress(macAddr))
                .append(": modelId : ").append(modelId)
                .append(" : subModelId :").append(subModelId)
                .append(": deviceName :").append(deviceName)
                .toString());

        // Determines whether the last paired client version is too low.
        if (mHandoffManager.isLastPairedClientVersionLow(context)) {
            mHandoffManager.isLastPairedClientVersionLow(context);
            LogUtils.checkModuleLoggable(TAG);
            return;
        }

        // 显示用户指引
        LogUtils.logInfo("IConnectUtils", "notifyShowUserGuide lz debug");
        IConnectUtils.notifyCount = 0;
        boolean pcSupportNfc = false;
        // pcSupportNfc stays false unless NFC is available here and the capability bytes mark it.
        if (HandoffUtils.isNfcAvailable(context)) {
            byte[] capabilities = HandoffUtils.keyBytes;
            // length - 1 >= 5 means at least six bytes, so index 5 is in range. A 6-byte array
            // whose byte 5 is 1 gives true; a 5-byte array, or a value of 0 there, leaves false.
            if (capabilities != null && capabilities.length - 1 >= 5 && capabilities[5] == 1) {
                pcSupportNfc = true;
            }
        }
        Intent guideIntent = IConnectUtils.createIntent("com.huawei.pcassistant.ACTION_SHOW_USERGUIDE");
        // The address is sent in two encrypted forms, one from each HandoffUtils method, and not
        // in plain text.
        guideIntent.putExtra("DEVICE_ID", HandoffUtils.encrypt(macAddr));
        guideIntent.putExtra("DEVICE_ID_SEC", HandoffUtils.encryptWithDerivedKey(macAddr));
        guideIntent.putExtra("DEVICE_MODULE_ID", modelId);
        guideIntent.putExtra("DEVICE_SUB_MODEL_ID", subModelId);
        guideIntent.putExtra("PC_DEVICE_SUPPORT_NFC", pcSupportNfc);
        // DEVICE_NAME is added only when a name is known, so the receiving side must handle its
        // absence.
        if (deviceName != null) {
            guideIntent.putExtra("DEVICE_NAME", deviceName);
        }
        IConnectUtils.startIConnectService(context, guideIntent);
    }

    /**
     * Maps the notification id in the intent to a cancel step. Two ids forward a cancel to
     * connector with different argument pairs, one id only removes its notification, and any other
     * id is ignored.
     */
    private void handleCancleSendFiles(Context context, Intent intent) {
        if (context == null) {
            Log.e(TAG, "handleCancleSendFiles context is null.");
            return;
        }

        // -1 is the default when the extra is missing, so such an intent returns early.
        int notifyId = intent.getIntExtra("com.huawei.pcassistant.action.cancel.send.files", -1);
        if (notifyId == -1) {
            LogUtils.checkModuleLoggable(TAG);
            return;
        }

        LogUtils.checkModuleLoggable(TAG);

        switch (notifyId) {
            case 19088751:
                LogUtils.checkModuleLoggable(TAG);
                // Uses connector, which must be assigned before this notification can be
                // cancelled.
                connector.recvServerCancel(2, 1);
                break;

            case 19088755: {
                LogUtils.checkModuleLoggable(TAG);
                NotificationUtils notificationUtils = NotificationUtils.getInstance(context);
                LogUtils.logInfo(NotificationUtils.TAG, "cancelSendFileToPCNotification ");
                // Cancels by the same id that arrived in the extra.
                notificationUtils.mNotificationManager.cancel(notifyId);
                break;
            }

            case 19088756:
                LogUtils.checkModuleLoggable(TAG);
                connector.recvServerCancel(1, 2);
                break;

            default:
                LogUtils.checkModuleLoggable(TAG);
                break;
        }
    }

    /**
     * 屏幕关闭回调
     */
    public interface GuideCallback {
        /**
         * 屏幕关闭时回调
         */
        void onGuideRequested();
    }
}
