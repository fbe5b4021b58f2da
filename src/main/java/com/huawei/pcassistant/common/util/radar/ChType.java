package com.huawei.pcassistant.common.util.radar;

/**
 * 通道类型枚举
 *
 * @className: ChType
 */
public enum ChType {
    /**
     * 通道类型 BLE_GATT
     */
    BLE_GATT(1),

    /**
     * 通道类型 BLE_COC
     */
    BLE_COC(2),

    /**
     * 通道类型 BR
     */
    BR(3),

    /**
     * 通道类型 P2P
     */
    P2P(4),

    /**
     * 通道类型 HML
     */
    HML(5),

    /**
     * 通道类型 WLAN
     */
    WLAN(6),

    /**
     * 通道类型 TCP
     */
    TCP(7),

    /**
     * 通道类型 SYRATEC
     */
    SYRATEC(8);

    /**
     * The explicit codes 1 to 8 are what gets reported as chType, so they stay fixed even if the
     * constants are reordered.
     */
    private final int chType;

    /**
     * 构造函数
     *
     * @param chType 通道类型
     */
    ChType(int chType) {
        this.chType = chType;
    }

    public int getChType() {
        return chType;
    }
}
