/*
 * Singleton that tracks handoff notification state. statusReceiver sets clickBtnReceived on the
 * click-button action. On the create-dialog action it stores the HandoffDeviceInfo extra and sets
 * notifyDialogShown. The two check methods ask HandoffUtils.isScreenOn and, only when it returns
 * true, record a cancel, or a command type with a seconds timestamp. resetState clears the flags
 * between rounds. sendClickBtnBroadcast emits the very click action statusReceiver handles, and
 * sendToConnManager forwards a message to HandoffConnMgr.
 */
package com.huawei.pcassistant.collaboration.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.device.HandoffUtils;
import app.handoff12.HandoffConnMgr;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;

/**
 * Responsible for onClick and created Dialog screen status at the time of the broadcast.
 */
public final class HandleScreenStatusManager {
    private static final String LOG_TAG = "handoff-HandleScreenStatusManager";
    /**
     * Not volatile; access goes through the synchronized getInstance.
     */
    public static HandleScreenStatusManager instance;
    public boolean clickBtnReceived;
    public boolean notifyDialogShown;
    public boolean cancelCmdReceived;
    public boolean cmdWhenScreenOff;
    public boolean cancelWhenScreenOff;
    /**
     * -1 means no command has been recorded, both after construction and after resetState.
     */
    public int screenOffCmdType;
    public HandoffDeviceInfo notifyInfo;
    /**
     * Whole seconds since the epoch, written by checkPrivacyCmdWhenScreenOff.
     */
    public long screenOffTimestamp;
    /**
     * When this is null, both check methods return false and sendClickBtnBroadcast returns without
     * sending.
     */
    public Context context;

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored, leaving all state unchanged.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.e(LOG_TAG, "revice onClick event error.");
                return;
            }
            switch (action) {
                case "com.huawei.action.already_click_btn_event":
                    LogUtils.checkModuleLoggable(LOG_TAG);
                    clickBtnReceived = true;
                    break;
                case "com.huawei.action.already_create_dialog_event":
                    LogUtils.checkModuleLoggable(LOG_TAG);
                    String extraName = "privacy_already_notify_info";
                    Object intentObject;
                    if (TextUtils.isEmpty(extraName)) {
                        Log.e("HANDoff-IntentUtils", "getSerializableExtra, intent is null.");
                        intentObject = new Object();
                    } else {
                        try {
                            // Deserializing the extra can throw. The fallback plain Object below
                            // then fails the HandoffDeviceInfo check, so no state changes.
                            intentObject = intent.getSerializableExtra(extraName);
                        } catch (Exception e) {
                            Log.e("HANDoff-IntentUtils", "getSerializableExtra has exception, name is:" + extraName);
                            intentObject = new Object();
                        }
                    }
                    // Only a HandoffDeviceInfo extra updates state. A missing (null) or
                    // differently typed extra leaves notifyInfo and notifyDialogShown as they
                    // were.
                    if (intentObject instanceof HandoffDeviceInfo) {
                        notifyInfo = (HandoffDeviceInfo) intentObject;
                        notifyDialogShown = true;
                    }
                    break;
                default:
                    LogUtils.checkModuleLoggable(LOG_TAG);
                    break;
            }

        }
    };

    public HandleScreenStatusManager() {
        clickBtnReceived = false;
        notifyDialogShown = false;
        cancelCmdReceived = false;
        cmdWhenScreenOff = false;
        cancelWhenScreenOff = false;
        screenOffCmdType = -1;
        notifyInfo = null;
        screenOffTimestamp = 0L;
        context = null;
        // The line above always leaves context null, so it is always taken from
        // OneHopApplication.themeContext, which may itself be null.
        if (context == null) {
            context = OneHopApplication.themeContext;
        }
    }

    /**
     * getInstance
     *
     * @return 单例
     */
    public static synchronized HandleScreenStatusManager getInstance() {
        if (instance == null) {
            instance = new HandleScreenStatusManager();
        }
        return instance;
    }

    /**
     * 将三个参数转发给handoffConnManager
     *
     * @param msgType 消息类型
     * @param deviceType 设备类型
     * @param policyCode 策略代码
     */
    public final void sendToConnManager(int msgType, int deviceType, int policyCode) {
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        // When no HandoffConnMgr is available, the message is logged and dropped rather than
        // queued.
        if (connMgr != null) {
            connMgr.sendConnMessage(msgType, deviceType, policyCode, null);
        } else {
            Log.e(LOG_TAG, "handoffConnManager is null.");
        }
    }

    /**
     * HandoffUtils.isScreenActive为真时记录cancelWhenScreenOff状态并返回true.
     */
    public final boolean checkCancelWhenScreenOff() {
        if (context == null) {
            Log.e(LOG_TAG, "isRecivePrivacyCancelCmdWhenScreenOff context is null.");
            return false;
        }

        // The cancel is recorded only when isScreenOn returns true; otherwise nothing changes and
        // the method returns false.
        boolean activeState = HandoffUtils.isScreenOn(context);
        if (activeState) {
            LogUtils.checkModuleLoggable(LOG_TAG);
            cancelWhenScreenOff = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * HandoffUtils.isScreenActive为真时记录命令类型和时间戳(秒)并返回true
     */
    public final boolean checkPrivacyCmdWhenScreenOff(int commandType) {
        if (context == null) {
            Log.e(LOG_TAG, "isReceivePrivacyCmdButScreenOff context is null.");
            return false;
        }

        // Same gate as checkCancelWhenScreenOff: a false result records nothing.
        boolean activeState = HandoffUtils.isScreenOn(context);
        if (!activeState) {
            return false;
        }

        LogUtils.checkModuleLoggable(LOG_TAG);
        cmdWhenScreenOff = true;
        screenOffCmdType = commandType;
        // Integer division drops the milliseconds; for example, 5,999 ms gives 5 s.
        screenOffTimestamp = System.currentTimeMillis() / 1000L;
        return true;
    }

    /**
     * clear几个状态
     */
    public final void resetState() {
        // cancelCmdReceived and screenOffTimestamp are left untouched, so the last timestamp
        // survives a reset.
        clickBtnReceived = false;
        notifyDialogShown = false;
        notifyInfo = null;
        cmdWhenScreenOff = false;
        cancelWhenScreenOff = false;
        screenOffCmdType = -1;
    }

    /**
     * 发送已点击按钮的本地广播
     *
     * @param notifyInfo 通知信息
     */
    public final void sendClickBtnBroadcast(final HandoffDeviceInfo notifyInfo) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (context == null) {
            Log.e(LOG_TAG, "sendClickBtnBroadcastEvent mContext is null.");
            return;
        }
        if (notifyInfo == null) {
            Log.e(LOG_TAG, "sendClickBtnBroadcastEvent notifyInfo is null.");
            return;
        }
        // 仅在showId为20或22时发送本地广播
        boolean isRecivePrivacyCancelCmd = notifyInfo.getShowId() == 20 ||
                notifyInfo.getShowId() == 22;
        if (isRecivePrivacyCancelCmd) {
            Intent mIntent = new Intent();
            mIntent.setAction("com.huawei.action.already_click_btn_event");
            // The local broadcast stays inside this app process. When statusReceiver is registered
            // with LocalBroadcastManager, it answers by setting clickBtnReceived.
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
        }
    }
}
