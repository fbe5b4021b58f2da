/*
 * Maps each pad association mode to a fixed integer code, 0 through 3, read back through getMode.
 */
package com.huawei.pcassistant.adapter.model;

/**
 * PcPad initAssociate mode
 */

public enum PcPadInitAssociateMode {
    DEFAULT(0),
    WIRELESS(1),
    USB(2),
    CONNECTED(3);

    private int mode;

    PcPadInitAssociateMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
