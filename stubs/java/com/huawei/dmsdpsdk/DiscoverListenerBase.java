// Stand-in for the vendor DMSDP SDK's discovery listener (not available off the phone): no device is ever found, so nothing is reported.
package com.huawei.dmsdpsdk;

public interface DiscoverListenerBase {
    default void onDeviceFound(DMSDPDevice device) {
    }
}
