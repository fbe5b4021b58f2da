// Stand-in for the vendor DMSDP SDK's device service adapter (not available off the phone): every service request fails with -1.
package com.huawei.dmsdpsdk;

public class DeviceServiceAdapter {
    public int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) {
        return -1;
    }

    public int updateDeviceService(int action) {
        return -1;
    }
}
