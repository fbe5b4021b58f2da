// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): HiPlay device connection state
package com.huawei.dmsdpsdk2.hiplay;

public class DeviceState {
    private final int connState;

    public DeviceState(int connState) {
        this.connState = connState;
    }

    public int getConnState() {
        return connState;
    }
}
