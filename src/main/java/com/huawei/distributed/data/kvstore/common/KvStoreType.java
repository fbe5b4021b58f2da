/*
 * Maps the device-collaboration and single-version store kinds to codes 0 and 1.
 */
package com.huawei.distributed.data.kvstore.common;

public enum KvStoreType {
    DEVICE_COLLABORATION(0),
    SINGLE_VERSION(1);
    private int code;

    KvStoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
