// Stand-in for the vendor framework class com.huawei.android.media.IAudioModeCallback (not available off the phone): told when the audio mode changes.
package com.huawei.android.media;

public abstract class IAudioModeCallback {
    public abstract void onAudioModeChanged(int mode);
}
