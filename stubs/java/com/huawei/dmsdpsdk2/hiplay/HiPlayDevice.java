// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): a HiPlay (audio) device
package com.huawei.dmsdpsdk2.hiplay;

public class HiPlayDevice {
    private String deviceId;
    private String deviceName;
    private int deviceType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
