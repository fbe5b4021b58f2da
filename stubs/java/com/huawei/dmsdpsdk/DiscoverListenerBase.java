// Stand-in for the vendor DMSDP SDK's discovery listener (not available off the phone): told of each device the discovery finds or loses.
package com.huawei.dmsdpsdk;

public interface DiscoverListenerBase {
    default void onDeviceFound(DMSDPDevice device) {
    }

    default void onDeviceLost(DMSDPDevice device) {
    }
}
