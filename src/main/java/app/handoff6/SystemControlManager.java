/*
 * Reports the state of a system connect switch to a connected Bluetooth peer.
 * getControlSwitchStatus asks a content provider whether the switch is on and encodes the answer
 * as 0, 1 or 2, returning 2 directly on newer platform levels. SwitchObserver reacts to provider
 * changes by reading the status again and sending it as an IntMessageMinusOne through
 * mBluetoothAccepterServer. The observer reaches the manager and context through its callback, so
 * that callback has to be a ControlSwitchCallback.
 */
package app.handoff6;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import protocol.IntMessageMinusOne;

import com.huawei.android.os.BuildEx;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

import handoff.auth.HandoffBtAccessory;

import util.LogUtils;

/**
 * 系统SystemControl控制器
 */
public final class SystemControlManager {

    private static final String LOG_TAG = "Handoff-SystemControlManager";

    // ControlCenter查询URI地址
    public static final Uri PROVIDER_URI =
            Uri.parse("content://com.huawei.controlcenter.SwitchProvider");

    // ControlCenter连接开关URI地址
    public static final Uri CONTROL_SWITCH_URI =
            Uri.parse("content://com.huawei.controlcenter.SwitchProvider/controlSwitch");

    public ControlHandler mHandler;

    public SwitchObserver mOberver;

    public ContentResolver contentResolver;

    /**
     * Read by SwitchObserver on every change. While it is null, the status is only logged as an
     * error and is not sent.
     */
    public HandoffBtAccessory mBluetoothAccepterServer;

    /**
     * What a SwitchObserver reports a switch change to; ControlSwitchCallback.
     */
    public interface SwitchCallback {
    }

    /**
     * ControlCenter handler
     */
    public static final class ControlHandler extends Handler {
        public ControlHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only logs the message; no message code is acted on.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logInfo(LOG_TAG, "MyHandler msg : " + msg);
        }
    }

    /**
     * ControlCenter observer
     */
    public static final class SwitchObserver extends ContentObserver {
        /**
         * 控制开关变化回调
         */
        public SwitchCallback mCallback;

        public SwitchObserver(Handler handler, SwitchCallback callback) {
            super(handler);
            mCallback = callback;
        }

        /**
         * 当监听到数据库的变化的时候就会触发这个方法
         */
        @Override
        public void onChange(boolean selfChange) {
            SinkLogHelper.logStringAndFlag("onChange selfChange :", selfChange, LOG_TAG);
            super.onChange(selfChange);
            if (mCallback != null) {
                // The cast throws ClassCastException for any other SwitchCallback implementation;
                // this type supplies the manager and context used below.
                ControlSwitchCallback switchCallback = (ControlSwitchCallback) mCallback;
                LogUtils.logInfo(LOG_TAG, " receive control switch changed");
                SystemControlManager manager = switchCallback.manager;
                int connectSwitch = manager.getControlSwitchStatus(switchCallback.context);
                IntMessageMinusOne message = new IntMessageMinusOne();
                // The status code travels in the message's index field, so an open switch sends 2.
                message.index = connectSwitch;
                if (manager.mBluetoothAccepterServer != null) {
                    TextHelper.logDebugStringInt("sendDeviceStatusSyncMessage connectSwitch : ", connectSwitch,
                            LOG_TAG);
                    manager.mBluetoothAccepterServer.sendParcel(message);
                } else {
                    Log.e(LOG_TAG, "sendDeviceStatusSyncMessage mBluetoothAccepterServer is null");
                }
            }
        }
    }

    /**
     * 获取鸿蒙系统连接开关状态
     *
     * @param context context
     * @return 连接开关状态 0-未使用 1-关闭 2-打开
     */
    public int getControlSwitchStatus(Context context) {

        // 0 also stands for an unknown state, so callers cannot tell a null context from a failed
        // query.
        if (context == null) {
            Log.e(LOG_TAG, "controlSwitchStatus context is null");
            return 0;
        }

        // At BuildEx SDK level 27 or above, the provider is not queried and the switch counts as
        // open.
        if (BuildEx.VERSION.EMUI_SDK_INT >= 27) {
            LogUtils.logInfo(LOG_TAG, "version >= harmonyos 2.0, state is always positive");
            return 2;
        }

        int connectSwitch = 0;
        try {
            // Calls the provider method checkControlSwitch. A null Bundle keeps connectSwitch at
            // 0.
            Bundle bundle = context.getContentResolver()
                    .call(PROVIDER_URI, "checkControlSwitch", null, null);
            if (bundle != null) {
                boolean isOpen = bundle.getBoolean("isSwitchOn");
                // true maps to 2 and false to 1, so isSwitchOn=false returns 1. A Bundle without
                // the key also reads as false and returns 1.
                connectSwitch = isOpen ? 2 : 1;
                LogUtils.logInfo(LOG_TAG, "controlSwitchStatus result : " + connectSwitch);
            }
        } catch (IllegalArgumentException e) {
            // ContentResolver.call throws IllegalArgumentException for an unknown provider URI;
            // here it is logged and the method returns 0.
            Log.e(LOG_TAG, "controlSwitchStatus IllegalArgumentException");
        }
        return connectSwitch;
    }
}
