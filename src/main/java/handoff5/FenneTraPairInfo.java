/*
 * Holds a peer's pairing configuration, copied field by field from a ConnectionConfigMessage, plus
 * two fields the constructor leaves null. Several fields take their values from differently named
 * message fields. toString logs only a few of them, under labels of its own.
 */
package handoff5;

import app.handoff2.TextHelper;
import handoff.protocol.ConnectionConfigMessage;

public final class FenneTraPairInfo {
    public int sinkType;
    public int version;
    public String deviceName;
    public String address;
    public int port;
    public byte[] payload;
    public int retryCount;
    public int maxFrame;
    public int fallbackMode;
    public byte[] extraBytes;
    public int protocol;
    public String token;
    public String extraString;
    public String extraNote;
    public int extraFlag;
    public String extraKey;
    public String label;
    public String extraLabel;
    public final int screenStatus;

    /** The PC's device id (hash), its udid and the random it sent with the pairing config. */
    public String devIdHash;
    public String peerUdid;
    public String randomSeed;

    /** Set by the connect flow: the PC's network id and the PIN of a scan connection. */
    public String networkId;
    public String pinCode;

    public FenneTraPairInfo(ConnectionConfigMessage message) {
        this.sinkType = message.sinkType;
        this.version = message.version;
        this.deviceName = message.deviceName;
        this.address = message.address;
        this.port = message.port;
        // The arrays are assigned, not cloned, so this object and the message share the same
        // payload and extraBytes arrays.
        this.payload = message.payload;
        this.retryCount = message.retryCount;
        this.maxFrame = message.maxFrame;
        this.fallbackMode = message.fallbackMode;
        this.extraBytes = message.extraBytes;
        this.protocol = message.protocol;
        this.token = message.token;
        this.extraString = message.extraA;
        this.extraNote = message.extraB;
        // extraFlag comes from extraD and extraKey from extraC, so the letter order does not
        // follow the field order.
        this.extraFlag = message.extraD;
        this.extraKey = message.extraC;
        this.label = message.label;
        this.extraLabel = message.extraE;
        // screenStatus is the only final field. It is fixed at construction, while every other
        // field can be changed later.
        this.screenStatus = message.extraJ;
        this.devIdHash = message.deviceId;
        this.peerUdid = message.extraH;
        this.randomSeed = message.extraM;
    }

    @Override
    public String toString() {
        // Labels do not match field names. devType prints version, authValue prints port, userType
        // prints maxFrame and pairState prints protocol. "accountId is null" reports whether
        // extraBytes is null, and strings such as token are not printed.
        return TextHelper.startBuilder("FenneTraPairInfo, devType ")
                .append(this.version)
                .append(", authValue ")
                .append(this.port)
                .append(", userType ")
                .append(this.maxFrame)
                .append(", pairState ")
                .append(this.protocol)
                .append(", accountId is null ")
                .append(null == this.extraBytes)
                .append(", screenStatus ")
                .append(this.screenStatus)
                .toString();
    }
}
