/*
 * Maps the metadata and media data kinds to the integer codes 0 and 1.
 */
package com.huawei.distributed.data.client;

public enum DataType {
    META_DATA(0),
    MEDIA_DATA(1);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getDataType() {
        return value;
    }
}
