package app.handoff.model;

import app.handoff.channel.HandoffChannel;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.PairResponse;
import stream.ControlChannel;

/**
 * A peer device being paired or connected: its addresses and ids, model, versions and the
 * connection settings negotiated with it. Fields stay at their defaults until the pairing code
 * that found the device fills them in.
 */
public class PairDevice {
    /**
     * Bluetooth (BR/EDR) MAC address of the peer.
     */
    public String brMac;

    /**
     * Device id the peer is known by, e.g. the hex key of a QR code pairing.
     */
    public String deviceId;

    public String deviceName;

    /**
     * Model (module) id, e.g. "000051" for a pad.
     */
    public String modelId;

    public String subModelId;

    public String subDeviceId;

    public String networkId;

    public String peerDeviceId;

    public String udid;

    public String uuid;

    public String userId;

    public String tvDeviceId;

    public String serviceType;

    public String manufacturer;

    public String packageName;

    /**
     * Version of the PC client software.
     */
    public String clientVersion;

    public String protocolVersion;

    public String peerVersion;

    public String version;

    public String randomKey;

    public String garneTorRandom;

    public String hotspotEncryptIp;

    public String encryptIpAddress;

    public String mAuthCode;

    public String mLayoutType;

    /**
     * How the device was found; 1 is a QR code pairing, 5 a USB connection.
     */
    public int pairType;

    public int deviceType;

    public int pcType;

    public int connectType;

    public int type;

    public int sessionId;

    public int capability;

    public int connectCapability;

    public int openSessionDirection;

    public boolean isSpecialPair;

    public boolean oldVersionProtocol;

    public boolean isMdcConnect;

    public boolean btConnectPending;

    public boolean singleDevice;

    public boolean supportNearby;

    public boolean supportCoexistHotspot;

    public boolean castStreamProfile;

    public boolean isBrSupported;

    public boolean fromAccount;

    public boolean useDefaultBusiness;

    /**
     * Connection config exchanged with the peer when the pairing was set up.
     */
    public ConnectionConfigMessage connectConfig;

    public PairResponse pairResponse;

    public ControlChannel channel;

    public HandoffChannel pendingChannel;

    public void setName(String name) {
        this.deviceName = name;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPackageName() {
        return packageName;
    }
}
