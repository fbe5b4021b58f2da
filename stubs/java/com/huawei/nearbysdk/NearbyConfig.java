// Stand-in for the phone's nearby service SDK (not available off the phone): configuration values
package com.huawei.nearbysdk;

public final class NearbyConfig {
    private NearbyConfig() {
    }

    public enum BusinessTypeEnum {
        Token,
        Streaming,
        InstantMessage,
        Data
    }
}
