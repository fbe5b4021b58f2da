/*
 * Maps native, foreign and all change scopes to codes 1, 2 and 3, where 3 equals 1 OR 2.
 */
package com.huawei.distributed.data.client;

public enum SubscribeMode {
    OBSERVER_CHANGES_NATIVE(1),
    OBSERVER_CHANGES_FOREIGN(2),
    OBSERVER_CHANGES_ALL(3);

    private int mode;

    SubscribeMode(int mode) {
        this.mode = mode;
    }

    public int getSubscribeMode() {
        return mode;
    }
}
