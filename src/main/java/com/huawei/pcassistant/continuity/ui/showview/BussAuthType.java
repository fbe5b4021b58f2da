/*
 * Maps integer business types to named constants. getAuthType scans the values in declaration
 * order and returns the first match, falling back to UNKNOWN (-1); for example, 12 gives
 * DISTRIBUTED_FILE and 9 gives UNKNOWN.
 */
package com.huawei.pcassistant.continuity.ui.showview;

public enum BussAuthType {
    UNKNOWN(-1),
    FILESHARE(0),
    MYALBUM(1),
    MYVIDEO(2),
    MYDOCUMENT(3),
    ONEHOP(4),
    RECORD(5),
    CLIPBOARD(6),
    HWMIRROR(7),
    HOTSPOT(8),
    DISTRIBUTED_FILE(12);

    private int bussType;

    BussAuthType(int type) {
        bussType = type;
    }

    public static BussAuthType getAuthType(int bussType) {
        for (BussAuthType item : BussAuthType.values()) {
            if (item.getBussType() == bussType) {
                return item;
            }
        }
        return UNKNOWN;
    }

    public int getBussType() {
        return bussType;
    }
}
