/*
 * Watches audio devices being added and removed, treating USB, Bluetooth SCO and A2DP, and wired
 * headset or headphone types as headsets. When one is added while media is not on the phone, it
 * broadcasts a switch to the source (205) and marks a pending switch back. When a removal leaves
 * no headset among all current devices, it asks the switch manager to switch back if one is
 * pending and no call is up. mCallback must be a GestureListenerAdapter, whose switchManager is
 * used directly.
 */
package handoff3;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import util.LogUtils;

/**
 * 音频设备连接状态监听
 */
public final class WiredDeviceCallback extends AudioDeviceCallback {
    private static final String TAG = "Handoff-WindowsCastAudioManagerNew";

    public AudioManager mAudioManager;

    public SwitchCallback mCallback;

    public boolean mIsWiredDeviceConnected;

    public WiredDeviceCallback(Context mContext, SwitchCallback callback) {
        mCallback = callback;
        // mAudioManager stays null when the service is not an AudioManager, and the removal
        // callback then returns early.
        Object service = mContext.getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            mAudioManager = (AudioManager) service;
        }
    }

    /**
     * 判断设备列表中是否存在耳机类设备
     *
     * @param deviceInfoList deviceInfoList
     * @return boolean
     */
    public boolean isWiredDeviceConnected(AudioDeviceInfo[] deviceInfoList) {
        boolean deviceOn = false;
        if (deviceInfoList == null) {
            Log.e(TAG, "isExitWiredDevice: deviceInfoList is null");
            return false;
        }

        // Stops at the first headset-type device; an empty array gives false.
        for (AudioDeviceInfo deviceInfo : deviceInfoList) {
            LogUtils.logInfo(TAG, "isExitWiredDevice deviceType: " + deviceInfo.getType());
            if (isWiredDeviceType(deviceInfo.getType())) {
                deviceOn = true;
                break;
            }
        }
        return deviceOn;
    }

    /**
     * 音频设备增加的回调
     *
     * @param addedDevices addedDevices
     * @return void
     */
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        if (addedDevices == null) {
            Log.e(TAG, "onAudioDevicesAdded: addedDevices is null!");
            return;
        }
        // Only the first headset in a batch is acted on; if media is already on the phone, nothing
        // is sent or marked.
        for (AudioDeviceInfo deviceInfo : addedDevices) {
            if (isWiredDeviceType(deviceInfo.getType()) && mCallback != null) {
                LogUtils.logInfo(TAG, "onAudioDevicesAdded deviceType: " + deviceInfo.getType());
                VirtualDeviceSwitchManager virtualDeviceManager = ((GestureListenerAdapter) mCallback).switchManager;
                if (!virtualDeviceManager.getMediaOnSource()) {
                    // 切到Source端
                    virtualDeviceManager.sendDeviceStateBroadcast(205);
                    virtualDeviceManager.setIsNeedSwitchBackToSink(true);
                }
                break;
            }
        }
    }

    /**
     * 音频设备移除的回调
     *
     * @param removedDevices removedDevices
     * @return void
     */
    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        if (removedDevices == null || mAudioManager == null) {
            Log.e(TAG, "onAudioDevicesRemoved: removedDevices or mAudioManager is null!");
            return;
        }
        // Checks the full current device list rather than the removed ones, so unplugging one of
        // two headsets leaves media where it is.
        if (!isWiredDeviceConnected(mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL)) && mCallback != null) {
            ((GestureListenerAdapter) mCallback).switchManager.switchBackToSinkIfNeeded();
        }
    }

    /**
     * 耳机类设备（USB、蓝牙、有线）判断
     *
     * @param deviceType deviceType
     * @return boolean
     */
    public boolean isWiredDeviceType(int deviceType) {
        // Bluetooth SCO and A2DP count alongside the USB and wired types; any other type, such as
        // the built-in speaker, gives false.
        return deviceType == AudioDeviceInfo.TYPE_USB_DEVICE || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
            || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
    }

    public interface SwitchCallback {}
}
