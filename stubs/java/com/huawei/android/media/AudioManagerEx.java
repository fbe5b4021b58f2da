// Stand-in for the vendor framework class com.huawei.android.media.AudioManagerEx (not available off the phone): vendor audio routing; no extra audio device is present, callbacks handed in are kept.
package com.huawei.android.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class AudioManagerEx {
    public static final List<IAudioDevicesCallback> DEVICES_CALLBACKS = new CopyOnWriteArrayList<>();

    /** Audio mode callbacks handed in, kept as given; the mode never changes here. */
    public final List<IAudioModeCallback> modeCallbacks = new CopyOnWriteArrayList<>();

    public void registerAudioModeCallback(Executor executor, IAudioModeCallback callback) {
        if (callback != null) {
            modeCallbacks.add(callback);
        }
    }

    public void unregisterAudioModeCallback(IAudioModeCallback callback) {
        modeCallbacks.remove(callback);
    }

    public static void registerAudioDevicesCallback(IAudioDevicesCallback callback) {
        if (callback != null) {
            DEVICES_CALLBACKS.add(callback);
        }
    }

    public static void unregisterAudioDevicesCallback(IAudioDevicesCallback callback) {
        DEVICES_CALLBACKS.remove(callback);
    }

    public static List<AudioDeviceInfoEx> getCurrentAudioDevices() {
        return new ArrayList<>();
    }

    /** Makes a device type the active one (-1 for none); fails as there is no such device. */
    public static int setDeviceActive(int deviceType) {
        return -1;
    }

    /** Force-use usage of the desktop mode. */
    public static int getForDesktopMode() {
        return 1;
    }

    /** Force-use usage of the projection mode. */
    public static int getUsageForProjectionMode() {
        return 2;
    }

    /** Force-use config: no forced route. */
    public static int getForceNone() {
        return 0;
    }

    /** Force-use config: desktop without HDMI audio. */
    public static int getForceDesktopNoHdmi() {
        return 1;
    }

    /** Forces a route for a usage; refused as there is no vendor audio routing. */
    public static boolean setForceUse(int usage, int config) {
        return false;
    }

    /** Tells the audio system a projection mode; refused as there is no vendor audio routing. */
    public static boolean setProjectionMode(int mode) {
        return false;
    }
}
