// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): virtual camera parameter values
package com.huawei.dmsdpsdk;

public final class DMSDPConfig {
    private DMSDPConfig() {
    }

    public enum DeviceOri {
        PORTRAIT,
        LANDSCAPE,
        LANDSCAPE_90,
        AUTOROTATION
    }

    public enum FrameProcessStratgy {
        MAX_SCREEN_FILL
    }

    public enum VirCameraType {
        SWITCH_CAMERA
    }
}
