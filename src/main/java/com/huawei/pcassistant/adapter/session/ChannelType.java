/*
 * Channel kinds with integer codes, and a lookup from a code back to its kind.
 */
package com.huawei.pcassistant.adapter.session;

/**
 * channel type.
 */

public enum ChannelType {
    DEFAULT_CHANNEL(0), /* 默认通道 */
    SINGLE_CHANNEL(1), /* 单向单工通道 */
    BIDIRECTIONAL_CHANNEL(2); /* 双向全双工通道 */

    private int type;

    ChannelType(int type) {
        this.type = type;
    }

    /**
     * Overloads the generated valueOf(String). Any code other than 1 or 2 returns DEFAULT_CHANNEL,
     * for example 0, 5 or -1.
     */
    public static ChannelType valueOf(int type) {
        if (type == SINGLE_CHANNEL.getType()) {
            return SINGLE_CHANNEL;
        } else if (type == BIDIRECTIONAL_CHANNEL.getType()) {
            return BIDIRECTIONAL_CHANNEL;
        } else {
            return DEFAULT_CHANNEL;
        }
    }

    public int getType() {
        return type;
    }
}
