/*
 * Defines the kinds of link a channel can use: an invalid marker, BR, three Wi-Fi P2P setups, USB,
 * WLAN and soft bus.
 */
package com.huawei.pcassistant.common.onehopchannel;

public final class OnehopChannelConstants {
    public static enum OnehopChannelType {
        CHANNEL_TYPE_INVALID,
        CHANNEL_TYPE_BR,
        CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL,
        CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG,
        CHANNEL_TYPE_WIFIP2P_EXTERNAL,
        CHANNEL_TYPE_USB,
        CHANNEL_TYPE_WLAN,
        CHANNEL_TYPE_SOFT_BUS
        ,
    }

    /**
     * Declared in lifecycle order, so ordinal() rises from disconnected to disconnecting.
     */
    public static enum OnehopConnectState {
        CONNECT_STATE_DISCONNECTED,
        CONNECT_STATE_CONNECTING,
        CONNECT_STATE_CONNECTED,
        CONNECT_STATE_DISCONNECTING,
    }
}
