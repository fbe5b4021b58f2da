// Stand-in for the phone's external device (motion sensor) system service (not available off the phone): motion event listener
package com.huawei.hwextdevice;

public interface HWExtDeviceEventListener {
    void onDeviceDataChanged(HWExtDeviceEvent event);
}
