// Stand-in for the vendor DMSDP SDK's discovery listener (not available off the phone): told of each device the discovery finds.
package com.huawei.dmsdpsdk;

public interface DiscoverListenerBase {
    default void onDeviceFound(DMSDPDevice device) {
    }
}
