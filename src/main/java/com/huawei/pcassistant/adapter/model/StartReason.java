/*
 * Maps each start reason to a fixed integer id, from -1 for DEFAULT to 4, read through getId.
 */
package com.huawei.pcassistant.adapter.model;

/**
 * Start reason
 */

public enum StartReason {
    DEFAULT(-1),
    NORMAL(0),
    RECONNECT(1),
    INIT(2),
    SWITCH(3),
    HALF_CONNECT(4);

    private final int id;

    StartReason(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
