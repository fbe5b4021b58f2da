package com.huawei.android.airsharing.client;

/**
 * Version of this client library, which the player service is told before each connect request.
 */
public final class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        return INSTANCE;
    }
}
