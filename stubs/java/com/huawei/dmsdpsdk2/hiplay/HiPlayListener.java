// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): HiPlay events
package com.huawei.dmsdpsdk2.hiplay;

import com.huawei.dmsdp.devicevirtualization.Capability;

public interface HiPlayListener {
    void onVirtualDeviceSuccess(HiPlayDevice device, Capability capability, int state);

    void onVirtualDeviceFailed(HiPlayDevice device, Capability capability, int state);

    void onDeviceStateChange(DeviceState state);

    void onDataReceive(HiPlayDevice device, int dataType, byte[] data);
}
