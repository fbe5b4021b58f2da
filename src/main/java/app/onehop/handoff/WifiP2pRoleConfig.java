package app.onehop.handoff;

import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;

import devicelimit.FileTransferBridge;

/**
 * Plain holder for a P2P role request. Fields are public, and ints left unset are 0.
 */
public final class WifiP2pRoleConfig {
    public FileTransferBridge peerInfo;
    public int maxRetries;
    public int retryCount;
    public int channelFlags;
    /**
     * The peer's P2P capability bits, handed to the channel as its payload code.
     */
    public int netType;
    public WifiP2pRoleConfigType roleConfigType;
}
