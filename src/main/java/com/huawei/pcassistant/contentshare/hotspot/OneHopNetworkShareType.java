/*
 * Maps the integer codes 0, 1 and 2 for network sharing types to enum constants and back.
 */
package com.huawei.pcassistant.contentshare.hotspot;

public enum OneHopNetworkShareType {
    HOT_SPOT(0),
    WIFI_DIRECT(1),
    OTHER_TYPE(2);
    private int shareType;
    OneHopNetworkShareType(int shareType) {
        this.shareType = shareType;
    }
    /**
     * Searches values() in order; any unmatched code falls back to WIFI_DIRECT, so 5 or -1 gives
     * WIFI_DIRECT while 0 gives HOT_SPOT.
     */
    public static OneHopNetworkShareType getShareTypeByValue(int shareType) {
        for (OneHopNetworkShareType value : OneHopNetworkShareType.values()) {
            if (value.getShareType() == shareType) {
                return value;
            }
        }
        return WIFI_DIRECT;
    }
    public int getShareType() {
        return shareType;
    }
}
