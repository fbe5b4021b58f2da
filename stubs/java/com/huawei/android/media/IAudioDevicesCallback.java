// Stand-in for the vendor framework class com.huawei.android.media.IAudioDevicesCallback (not available off the phone): told when the audio devices change.
package com.huawei.android.media;

import java.util.List;

public abstract class IAudioDevicesCallback {
    public abstract void onAudioDevicesChanged(List<AudioDeviceInfoEx> devices);
}
