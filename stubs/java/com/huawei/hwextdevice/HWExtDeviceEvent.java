// Stand-in for the phone's external device (motion sensor) system service (not available off the phone): one motion event
package com.huawei.hwextdevice;

public class HWExtDeviceEvent {
    private final float[] deviceValues;

    public HWExtDeviceEvent(float[] deviceValues) {
        this.deviceValues = deviceValues;
    }

    public float[] getDeviceValues() {
        return deviceValues;
    }
}
