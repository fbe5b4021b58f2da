/*
 * Maps refresh states to integer codes and back; any code that matches no constant resolves to
 * STATUS_STOP.
 */
package com.huawei.dmsdpsdk.partialrefresh.constant;

/**
 * 刷新状态
 *
 */

public enum RefreshStatus {
    STATUS_START(0),
    STATUS_PAUSE(1),
    STATUS_STOP(2),
    STATUS_WAIT_BASE(3);

    public int status;

    RefreshStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Searches values() in order. For example, code 7 matches no constant, so STATUS_STOP is
     * returned rather than null.
     */
    public static RefreshStatus getStatus(int status) {
        for (RefreshStatus s : RefreshStatus.values()) {
            if (s.getStatus() == status) {
                return s;
            }
        }
        return STATUS_STOP;
    }
}
