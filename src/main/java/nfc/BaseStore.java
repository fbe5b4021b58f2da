package nfc;

import app.handoff12.OneHopNfcData;
import util.HexUtils;

/**
 * What an NFC touch of a PC or pad tells the trigger service: the peer's model and sub-model ids,
 * its Bluetooth MAC and the hash that proves the touch. It comes from the one-hop NFC record of
 * the peer's card or, for a plain handoff tag, from the tag's payload.
 */
public final class BaseStore {
    /** Source of the data; 4 is a handoff tag read by the phone. */
    public final int type;

    public Object modelId;

    public Object subModelId;

    public byte[] btMac;

    public byte[] hash;

    public BaseStore(int type, Object source) {
        this.type = type;
    }

    /**
     * From a parsed one-hop NFC record: device type as model id, sub id as sub-model id, the MAC
     * and the security code as hash.
     */
    public BaseStore(OneHopNfcData data) {
        this(0, data);
        if (data != null) {
            modelId = data.getDeviceType();
            subModelId = HexUtils.byteToHex(data.getDeviceSubId());
            btMac = data.getMacAddress();
            hash = data.getSecCode();
        }
    }

    /**
     * The MAC as "AA:BB:CC:DD:EE:FF", or null when none was read.
     */
    public String getBtMacAddress() {
        if (btMac == null || btMac.length < 6) {
            return null;
        }
        return HexUtils.macToString(btMac);
    }

    public byte[] getHash() {
        return hash;
    }
}
