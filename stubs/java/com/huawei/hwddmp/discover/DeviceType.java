// Stand-in for the phone's distributed device manager SDK (hwddmp discover, not available off the phone): device type by its hex code
package com.huawei.hwddmp.discover;

public enum DeviceType {
    // Codes the app itself uses in its messages ("00E" phone, "00C" PC, "011" pad, "09C" TV); the
    // other types have no code known here, so fromHexString never returns them.
    SMART_PHONE("00E"),
    LAPTOP("00C"),
    DESKTOP_PC(null),
    THIRD_LAPTOP(null),
    SMART_PAD("011"),
    THIRD_PAD(null),
    SMART_TV("09C"),
    THIRD_TV(null),
    SMART_SPEAKER(null),
    THIRD_SPEAKERS(null),
    SMART_WATCH(null),
    CHILDREN_WATCH(null);

    private final String hexCode;

    DeviceType(String hexCode) {
        this.hexCode = hexCode;
    }

    public static DeviceType fromHexString(String hex) {
        if (hex == null) {
            return null;
        }
        for (DeviceType type : values()) {
            if (type.hexCode != null && type.hexCode.equalsIgnoreCase(hex)) {
                return type;
            }
        }
        return null;
    }
}
