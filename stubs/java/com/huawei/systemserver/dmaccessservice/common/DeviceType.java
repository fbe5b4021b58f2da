// Stand-in for the phone's system server device-access service (not available off the phone): device type
package com.huawei.systemserver.dmaccessservice.common;

public enum DeviceType {
    LAPTOP,
    SMART_PAD
}
