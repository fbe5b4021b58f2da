/*
 * Maps device online and offline states to codes 0 and 1, with a static map that turns a code back
 * into its state.
 */
package com.huawei.distributed.data.kvstore.common;

import java.util.HashMap;

public enum DeviceStatus {
    ONLINE(0),
    OFFLINE(1);

    public static final HashMap<Integer, DeviceStatus> statusByCode = new HashMap<>();
    private int status;

    static {
        for (DeviceStatus deviceStatus : DeviceStatus.values()) {
            statusByCode.put(deviceStatus.getStatus(), deviceStatus);
        }
    }

    DeviceStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for any code other than 0 or 1.
     */
    public static DeviceStatus get(int status) {
        return statusByCode.get(status);
    }
}
