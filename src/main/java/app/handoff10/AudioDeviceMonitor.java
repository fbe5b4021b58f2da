/*
 * Looks up the system audio service and checks the device's current audio devices against a fixed
 * set of type codes to report whether a headset-like device is present. The constructor must get a
 * non-null context that yields an AudioManager, or hasWiredHeadset answers false every time.
 * mIsHeadsetPlug and registered are plain public flags for callers to read and set.
 */
package app.handoff10;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import util.LogUtils;

public class AudioDeviceMonitor extends AudioDeviceCallback {

    private static final String SIMPLE_NAME = "WindowsCastAudioManager";
    public AudioManager mAudioManager;
    public boolean mIsHeadsetPlug;

    /**
     * Whether this callback is registered with the AudioManager (set by the registering owner).
     */
    public boolean registered;

    /**
     * With a null context this returns before anything is assigned, leaving mAudioManager null and
     * mIsHeadsetPlug at its default false; the service is stored only if it really is an
     * AudioManager.
     */
    public AudioDeviceMonitor(Context context) {
        if (context == null) {
            Log.e(SIMPLE_NAME, "context null error.");
            return;
        }
        Object service = context.getSystemService("audio");
        if (service instanceof AudioManager) {
            this.mAudioManager = (AudioManager) service;
        }
        this.mIsHeadsetPlug = false;
    }

    public final boolean hasWiredHeadset() {
        if (this.mAudioManager == null) {
            Log.e(SIMPLE_NAME, "isExistHeadsetDevice get mAudioManager null error.");
            return false;
        }
        // 3: both input and output devices
        AudioDeviceInfo[] devices = this.mAudioManager.getDevices(3);
        // Devices are scanned in array order and the scan stops at the first match, so only the
        // types up to that device get logged; null entries are skipped.
        int length = devices.length;
        for (int i = 0; i < length; i++) {
            AudioDeviceInfo audioDeviceInfo = devices[i];
            if (audioDeviceInfo != null) {
                StringBuilder sb = new StringBuilder("isExitWiredDevice deviceType: ");
                sb.append(audioDeviceInfo.getType());
                LogUtils.logInfo(SIMPLE_NAME, sb.toString());
                if (isWiredDeviceType(audioDeviceInfo.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    // USB device/headset, Bluetooth SCO/A2DP, wired headset and wired headphones.
    public final boolean isWiredDeviceType(int deviceType) {
        if (deviceType == 11 || deviceType == 22 || deviceType == 7 || deviceType == 8) {
            return true;
        }
        // Any code outside these six, including negative values, gives false.
        return deviceType == 3 || deviceType == 4;
    }
}
