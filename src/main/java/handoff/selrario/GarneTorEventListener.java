/*
 * Turns HiPlay events into Wi-Fi audio cast state changes. Every callback except
 * onDeviceStateChange first checks that the event concerns the current device; virtual device
 * results must also come from a smart speaker. Events that fail the check are dropped. State 204
 * marks the cast as connected and posts the ongoing notification. State 205 completes a cancel and
 * then either reconnects or tears the session down. Every other state runs the fail path. Failure
 * results and error data events become toasts through showErrorMessage.
 */
package handoff.selrario;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.dmsdp.devicevirtualization.Capability;
import com.huawei.dmsdpsdk2.hiplay.DeviceState;
import com.huawei.dmsdpsdk2.hiplay.HiPlayDevice;
import com.huawei.dmsdpsdk2.hiplay.HiPlayListener;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

import java.nio.charset.StandardCharsets;

import app.handoff15.NotificationUtils;
import app.onehop.AppLifeManager;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * HiPlay事件回调监听器
 */
public final class GarneTorEventListener implements HiPlayListener {
    private static final String TAG = "handoff-WifiSelraRio-GarneTorApiUtil";

    @Override
    public void onVirtualDeviceSuccess(HiPlayDevice device, Capability capability, int state) {
        Log.i(TAG, "Enter onVirtualDeviceSuccess. state: " + state);

        if (!GarneTorApiUtil.isSpeakerDevice(device, capability)) {
            return;
        }
        // Only the 205 branch sets this. The fail branches do their own teardown inside
        // handleSelraRioFail.
        boolean isDeInit = false;

        switch (state) {
            case 204: {
                WifiSelraRioManager manager = WifiSelraRioManager.SelraRioManagerHolder.instance;
                LogUtils.logInfo("handoff-WifiSelraRio-Manager", "Enter handleSelraRioSuccess.");
                WifiSelraRioViewManager viewManager = WifiSelraRioViewManager.ViewManagerHolder.instance;
                // Pending message 11 is dropped on success, as handleSelraRioFail also does on
                // failure.
                viewManager.commonViewManager.removeMessage(11);
                // Cleared so that a later adapter delivery in AdapterGetCallback does not send
                // message 10 again.
                manager.isAudioCasting = false;
                // From now on cancelSelraRio disables the connected device, because it only looks
                // at pendingData.
                manager.pendingData = manager.connectedData;
                // Clearing the flag makes a later cancel success (205) run cleanup instead of
                // reconnecting. It also stops WifiStateReceiver from reconnecting.
                if (viewManager.needReconnect) {
                    viewManager.needReconnect = false;
                }
                viewManager.commonViewManager.handleConnectTimeout();
                NotificationUtils notificationUtils = NotificationUtils.getInstance(OneHopApplication.themeContext);
                String deviceName = viewManager.wifiAudioData.getDeviceName();
                String notificationTag = NotificationUtils.TAG;
                LogUtils.logInfo(notificationTag, "Enter showSelraRioStateNotification.");
                // With an empty name no notification is posted, but the Wi-Fi receiver is still
                // unregistered below.
                if (TextUtils.isEmpty(deviceName)) {
                    Log.e(notificationTag, "DeviceName is invalid.");
                } else {
                    // Id 19088759 is also cancelled on cancel success and in handleSelraRioFail.
                    // Change all three together.
                    Notification.Builder builder = notificationUtils.createNotificationBuilder(true,
                            "handoff_channel_audio_cast",
                            notificationUtils.mContext.getResources().getString(R.string.notification_type_default),
                            3);
                    builder.setContentTitle(
                            notificationUtils.mContext.getString(R.string.title_text_connected, deviceName));
                    builder.setContentText(
                            notificationUtils.mContext.getString(R.string.subtitle_text_video_phone_to_box));
                    builder.setLargeIcon(NotificationUtils.loadBitmap(notificationUtils.mContext, R.drawable.speaker));
                    builder.setSmallIcon(R.drawable.connection);
                    // 点击通知按钮时取消音频投射
                    Intent intent = new Intent("com.huawei.pcassistant.action.AUDIO_CAST_NOTIFICATION_CLICK");
                    intent.setPackage("com.huawei.pcassistant");
                    // The explicit package and action match the filter NotificationClickReceiver
                    // registers in init. Its onReceive calls cancelSelraRio.
                    PendingIntent broadcast = PendingIntent.getBroadcast(notificationUtils.mContext, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new Notification.Action(0,
                            notificationUtils.getDisconnectedText(notificationUtils.mContext), broadcast));
                    Bundle extras = builder.getExtras();
                    if (extras != null) {
                        // This extra replaces the app name shown in the notification header.
                        extras.putString("android.substName", notificationUtils.mContext.getResources()
                                .getString(R.string.notification_connected_name));
                    }
                    notificationUtils.mNotificationManager.notify(19088759, builder.build());
                }
                // 移除Wifi打开的广播接收器
                viewManager.unregisterWifiStateReceiver();
                break;
            }
            // Cancel succeeded. Cleanup runs unless a reconnect is pending; in that case the
            // session is kept and connectSelraRio starts again with the stored data.
            case 205: {
                WifiSelraRioManager manager = WifiSelraRioManager.SelraRioManagerHolder.instance;
                LogUtils.logInfo("handoff-WifiSelraRio-Manager", "Enter handleCancelSelraRioSuccess.");
                manager.isAudioCasting = false;
                WifiSelraRioViewManager viewManager = WifiSelraRioViewManager.ViewManagerHolder.instance;
                NotificationUtils notificationUtils = NotificationUtils.getInstance(OneHopApplication.themeContext);
                LogUtils.logInfo(NotificationUtils.TAG, "Enter cancelSelraRioStateNotification.");
                NotificationManager notificationManager = notificationUtils.mNotificationManager;
                if (notificationManager != null) {
                    notificationManager.cancel(19088759);
                }
                // Example: with needReconnect false, cleanup runs after the switch. With
                // needReconnect true, connectSelraRio is called and isDeInit is reset to false, so
                // the session is kept.
                isDeInit = true;
                if (viewManager.needReconnect) {
                    LogUtils.logInfo("handoff-SelraRio-WifiSelraRioViewManager", "Need to connect again.");
                    // cancelSelraRio has already cleared pendingData, so if Wi-Fi is on,
                    // connectSelraRio skips the cancel step and sends message 10. It also clears
                    // needReconnect.
                    viewManager.connectSelraRio(viewManager.wifiAudioData);
                    isDeInit = false;
                } else {
                    viewManager.unregisterWifiStateReceiver();
                }
                break;
            }
            // State 206 and every unlisted state take the same fail path.
            case 206:
                WifiSelraRioManager.SelraRioManagerHolder.instance.handleSelraRioFail();
                break;
            default:
                WifiSelraRioManager.SelraRioManagerHolder.instance.handleSelraRioFail();
                break;
        }
        // removeBusiness(5) pairs with this deInit, as at the end of handleSelraRioFail.
        if (isDeInit) {
            SelraRioViewManager.InstanceHolder.instance.deInit();
            AppLifeManager.getInstance().removeBusiness(5);
        }
    }

    @Override
    public void onVirtualDeviceFailed(HiPlayDevice device, Capability capability, int state) {
        Log.i(TAG, "Enter onVirtualDeviceFailed. state: " + state);

        if (!GarneTorApiUtil.isSpeakerDevice(device, capability)) {
            return;
        }
        // The state is passed on as the error code. For example, 7003 shows the "peer device no
        // response" text, while 21 shows nothing.
        GarneTorApiUtil.showErrorMessage(state);
    }

    @Override
    public void onDeviceStateChange(DeviceState state) {
        // This event has no device filter and is only logged.
        Log.i(TAG, "Enter onDeviceStateChange. DeviceState: " + state.getConnState());
    }

    @Override
    public void onDataReceive(HiPlayDevice device, int dataType, byte[] data) {
        Log.i(TAG, "Enter onDataReceive. event " + dataType);

        if (!GarneTorApiUtil.isCurrentDevice(device)) {
            return;
        }
        // An empty payload is ignored before any parsing.
        if (data == null || data.length == 0) {
            return;
        }
        // errCode stays 0 if the JSON fails to parse or has no "code" field. 0 is not a listed
        // case, so it is logged as unknown.
        int errCode = 0;
        // 19: 音频投射错误事件
        if (dataType == 19) {
            try {
                String msg = new String(data, StandardCharsets.UTF_8);
                JSONObject obj = new JSONObject(msg);
                Log.i(TAG, "Receive data: " + msg);
                errCode = obj.optInt("code", 0);
            } catch (JSONException ex) {
                Log.e(TAG, "Get error when handleDataReceive.");
            }

            GarneTorApiUtil.showErrorMessage(errCode);
        }
    }
}
