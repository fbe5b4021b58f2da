// Stand-in for the phone's system server device-access service (not available off the phone): basic info of a device
package com.huawei.systemserver.dmaccessservice.common;

public class DeviceBasicInfo {
    private final String deviceId;

    public DeviceBasicInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
