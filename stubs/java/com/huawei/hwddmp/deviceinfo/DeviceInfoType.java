// Stand-in for the phone's distributed device manager SDK (hwddmp deviceinfo, not available off the phone): kind of device info that changed
package com.huawei.hwddmp.deviceinfo;

public enum DeviceInfoType {
    DEVICE_NAME,
    DEVICE_TYPE
}
