// Stand-in for the vendor framework class com.huawei.android.media.AudioDeviceInfoEx (not available off the phone): one audio device known to the system.
package com.huawei.android.media;

public class AudioDeviceInfoEx {
    private final int deviceType;
    private final int defaultDeviceForMedia;
    private final long latestSelectedTime;

    public AudioDeviceInfoEx(int deviceType, int defaultDeviceForMedia, long latestSelectedTime) {
        this.deviceType = deviceType;
        this.defaultDeviceForMedia = defaultDeviceForMedia;
        this.latestSelectedTime = latestSelectedTime;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /** 1 when the device is the default for media. */
    public int isDefaultDeviceForMedia() {
        return defaultDeviceForMedia;
    }

    public long getLatestSelectedTime() {
        return latestSelectedTime;
    }
}
