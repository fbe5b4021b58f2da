// Stand-in for the vendor DMSDP SDK's device event listener (not available off the phone): device and device-service changes; each callback is empty unless overridden.
package com.huawei.dmsdpsdk;

import java.util.Map;

public interface DeviceEventListener {
    default void onDeviceChange(DMSDPDevice device, int eventId, Map<String, Object> info) {
    }

    default void onDeviceServiceChange(DMSDPDeviceService service, int status, Map<String, Object> info) {
    }

    default void onServiceEvent(DMSDPDeviceService service, int eventCode, Map<String, Object> info) {
    }
}
