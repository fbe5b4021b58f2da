// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): one service (camera, microphone, speaker...) of a peer device
package com.huawei.dmsdpsdk;

import java.util.HashMap;
import java.util.Map;

public class DMSDPDeviceService {
    /** Device id. */
    public String a;
    /** Service id. */
    public String c;
    /** Service type. */
    public int d;
    /** Service properties. */
    public Map<Integer, Object> e = new HashMap<>();

    public DMSDPDeviceService(String deviceId, String serviceId, int serviceType) {
        this.a = deviceId;
        this.c = serviceId;
        this.d = serviceType;
    }
}
