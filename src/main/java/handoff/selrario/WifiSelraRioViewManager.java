/*
 * Shows the progress of casting audio to a device over Wi-Fi and starts, defers or cancels that
 * connection. One shared instance lives in ViewManagerHolder, and init must run first because
 * fillNotifyInfo and connectSelraRio dereference commonViewManager. connectSelraRio stores the
 * device data, writes the shared notifyInfo through fillNotifyInfo and posts numbered messages to
 * commonViewManager. When Wi-Fi is off it registers a WifiStateReceiver and sets needReconnect. A
 * click on the notification's broadcast cancels the cast through WifiSelraRioManager.
 */
package handoff.selrario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

import app.selrario.data.WifiSelraRioData;
import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import util.HandoffRadioUtil;
import util.LogUtils;

/**
 * Wifi音频投射的视图管理类
 */
public final class WifiSelraRioViewManager {
    private static final String TAG = "handoff-SelraRio-WifiSelraRioViewManager";

    public static String toastMessage = "";

    /**
     * SelraRioViewManager
     */
    public SelraRioViewManager commonViewManager;
    public WifiStateReceiver wifiStateReceiver;
    public NotificationClickReceiver clickReceiver;
    public WifiSelraRioData wifiAudioData;
    /**
     * Set true when the connection must be attempted again later: when Wi-Fi is off, or when a
     * pending connection to the same device was just cancelled. connectSelraRio clears it on every
     * call.
     */
    public boolean needReconnect = false;

    /**
     * 构建NotifyInfo
     *
     * @param process 音频投射业务的流程
     */
    public void createNotifyInfo(int process) {
        TextHelper.logDebugStringInt("CreateNotifyInfo. ", process, TAG);

        // Does nothing until connectSelraRio has stored device data.
        if (wifiAudioData == null) {
            Log.e(TAG, "WifiSelraRioData is null.");
            return;
        }
        fillNotifyInfo(wifiAudioData, process);
    }

    /**
     * 填充NotifyInfo对象
     *
     * @param data 可音频投射设备数据
     * @param process 音频投射业务的流程
     */
    public void fillNotifyInfo(WifiSelraRioData data, int process) {
        TextHelper.logDebugStringInt("createNotifyInfo. process: ", process, TAG);

        if (data == null) {
            Log.e(TAG, "WifiSelraRioData is null.");
            return;
        }
        // Writes into the notifyInfo held by commonViewManager rather than a local copy, creating
        // it on first use so later calls keep updating one object.
        HandoffDeviceInfo info = commonViewManager.notifyInfo;
        if (info == null) {
            info = new HandoffDeviceInfo();
            commonViewManager.notifyInfo = info;
        }

        // 设置设备类型
        info.setmLayoutType(data.getDeviceType());
        // 设置连接过程的展示信息
        info.setmShowId(process);
        info.setmDevicesId(data.getDeviceId());
        // 设置设备名称
        info.setmDevicesName(data.getDeviceName());
    }

    /**
     * 连接私有音频设备
     *
     * @param data 可音频投射设备数据
     */
    public void connectSelraRio(WifiSelraRioData data) {
        if (data == null) {
            Log.e(TAG, "BluetoothSelraRioData is null.");
            return;
        }
        // Cleared first so a flag left over from an earlier attempt does not survive a call that
        // connects directly.
        needReconnect = false;
        wifiAudioData = data;
        Context context = OneHopApplication.themeContext;

        // With Wi-Fi off, no connection is tried. The notification shows process 1, and a receiver
        // is registered only if none is held yet, so repeated calls keep a single listener.
        if (!HandoffRadioUtil.isWifiEnabled(context)) {
            if (wifiStateReceiver != null) {
                LogUtils.logInfo(TAG, "Broadcast has registered.");
            } else {
                wifiStateReceiver = new WifiStateReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                context.registerReceiver(wifiStateReceiver, filter);
            }
            LogUtils.logInfo(TAG, "Wlan is closed.");
            needReconnect = true;
            fillNotifyInfo(data, 1);
            commonViewManager.sendMessage(1);
            return;
        }
        // With Wi-Fi on, the notification shows process 2 before any pending connection is
        // handled.
        fillNotifyInfo(data, 2);
        commonViewManager.sendMessage(1);
        // 取消原有连接
        WifiSelraRioManager manager = WifiSelraRioManager.SelraRioManagerHolder.instance;
        WifiSelraRioData pendingData = manager.pendingData;
        // Any in-flight connection is cancelled first. Example: pending device "A", new request
        // "A" cancels it, sets needReconnect and returns without message 10. A new request "B"
        // cancels "A" and falls through to message 10.
        if (pendingData != null) {
            manager.cancelSelraRio();
            if (data.getDeviceId().equals(pendingData.getDeviceId())) {
                needReconnect = true;
                return;
            }
        }
        commonViewManager.sendMessage(10);
    }

    /**
     * Takes the shared view manager it reports to and listens for the notification's disconnect
     * button (registered once).
     */
    public void init(SelraRioViewManager viewManager) {
        LogUtils.logInfo(TAG, "init");
        commonViewManager = viewManager;
        // The null check keeps repeated init calls from registering a second receiver.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this broadcast.
        if (clickReceiver == null) {
            clickReceiver = new NotificationClickReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.huawei.pcassistant.action.AUDIO_CAST_NOTIFICATION_CLICK");
            OneHopApplication.themeContext.registerReceiver(clickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * A connect that timed out is shown as a failed result with the given showId.
     */
    public void handleConnectTimeout(int showId) {
        TextHelper.logDebugStringInt("handleConnectTimeout. showId: ", showId, TAG);
        // createNotifyInfo returns early when no device data is stored, so notifyInfo may still be
        // an older object or null; hence the check.
        createNotifyInfo(showId);
        HandoffDeviceInfo notifyInfo = commonViewManager.notifyInfo;
        if (notifyInfo != null) {
            // A result code of -1 marks the attempt as failed.
            notifyInfo.setmResultCode(-1);
        }
    }

    /**
     * 反注册通知点击广播接收器
     */
    public void unregisterClickReceiver() {
        LogUtils.logInfo(TAG, "Enter unRegisterNotificationClickReceiver");
        Context context = OneHopApplication.themeContext;

        if (clickReceiver != null) {
            context.unregisterReceiver(clickReceiver);
            // Clearing the field makes a second call a no-op and lets init register a fresh
            // receiver.
            clickReceiver = null;
        }
    }

    /**
     * 反注册WiFi打开广播接收器
     */
    public void unregisterWifiStateReceiver() {
        Context context = OneHopApplication.themeContext;

        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            // Clearing the field lets connectSelraRio register a new receiver the next time Wi-Fi
            // is found off.
            wifiStateReceiver = null;
        }
    }

    /**
     * 单例容器
     */
    public static final class ViewManagerHolder {
        /**
         * Created when the holder class is first loaded.
         */
        public static WifiSelraRioViewManager instance = new WifiSelraRioViewManager();
    }

    /**
     * 音频投射的通知点击广播接收器
     */
    public static final class NotificationClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo("handoff-SelraRio-NotificationClickReceiver", "Receive NotificationClick.");
            // The action is checked again even though the filter matches only this action. A match
            // cancels the current cast.
            if ((intent != null)
                    && ("com.huawei.pcassistant.action.AUDIO_CAST_NOTIFICATION_CLICK".equals(intent.getAction()))) {
                WifiSelraRioManager.SelraRioManagerHolder.instance.cancelSelraRio();
            }
        }
    }
}
