package com.huawei.distributed.data.client;

public enum OperationType {
    INSERT(0),
    UPDATE(1),
    DELETE(2);

    private int value;

    OperationType(int value) {
        this.value = value;
    }

    /**
     * Returns the integer code: 0 insert, 1 update, 2 delete.
     */
    public int getOperationType() {
        return value;
    }
}
