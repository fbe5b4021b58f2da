// Stand-in for the vendor framework class com.huawei.android.media.AudioServiceEx (not available off the phone): handle on the system's audio service; it offers no virtual-audio calls here.
package com.huawei.android.media;

public class AudioServiceEx {
    private static final AudioServiceEx INSTANCE = new AudioServiceEx();

    public static Object getInstance() {
        return INSTANCE;
    }
}
