// Stand-in for the phone's external device (motion sensor) system service (not available off the phone): a motion device of a given motion type
package com.huawei.hwextdevice.devices;

public class HWExtMotion {
    public final int motionType;

    public HWExtMotion(int motionType) {
        this.motionType = motionType;
    }
}
