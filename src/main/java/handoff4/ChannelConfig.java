/*
 * Holds the negotiated settings for one channel as public mutable fields: a local address, a
 * hotspot address, the channel type, a port list, a protocol version and a label.
 */
package handoff4;

import com.huawei.pcassistant.adapter.session.ChannelType;

/**
 * 用于协商定义channel相关配置的类。
 * Channel需要配置的参数有：ip地址，channel类型和port列表
 */
public final class ChannelConfig {
    public ChannelType channelType;
    public String address;

    public String hotspotAddress;
    public int[] ports;

    public int version;

    /**
     * Neither constructor sets this, so it stays null until assigned.
     */
    public String label;

    public ChannelConfig(String address, String hotspotIpAddress, ChannelType chnType, int[] portArray) {
        // Uses 0x02 as the version when the caller gives none.
        this(address, hotspotIpAddress, chnType, portArray, 0x02);
    }

    public ChannelConfig(String address, String hotspotIpAddress, ChannelType chnType, int[] portArray, int version) {
        this.address = address;
        this.hotspotAddress = hotspotIpAddress;
        this.channelType = chnType;
        // Clones the array so later changes by the caller do not reach this config; a null array
        // throws NullPointerException here.
        this.ports = portArray.clone();
        this.version = version;
    }
}
