package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import util.HandoffSecurity;

/**
 * Answer to a pair request: result code, the account it was made under and the device info to save.
 *
 * Message type 0x0384; fields use tags 1 to 6 in declaration order.
 */
public final class PairResponse extends TlvItem {
    public int responseCode;

    public int trustLevel;

    public String accountId;

    public int accountType;

    public long businessKey;

    public String deviceInfo;

    public static final TlvItem.Creator<PairResponse> PARSER = new TlvItem.Creator<PairResponse>() {
        @Override
        public final PairResponse create(CommandCodec codec) {
            PairResponse message = new PairResponse();
            TlvParcel parcel = (TlvParcel) codec;
            message.responseCode = parcel.getInt(1);
            message.trustLevel = parcel.getInt(2);
            message.accountId = parcel.getString(3);
            message.accountType = parcel.getInt(4);
            message.businessKey = parcel.getLong(5);
            message.deviceInfo = parcel.getString(6);
            return message;
        }
    };

    /**
     * The peer's answer as it arrives, in its connection config (message 4226): the result code in
     * sinkType, the trust state in flags, the account hash in extraBytes, the account type in
     * fallbackMode, the business key in port and the device summary in deviceId.
     */
    public static PairResponse fromConfig(ConnectionConfigMessage config) {
        PairResponse response = new PairResponse();
        response.responseCode = config.sinkType;
        response.trustLevel = config.flags;
        response.accountId = config.extraBytes == null ? null : HandoffSecurity.toHex(config.extraBytes, config.extraBytes.length);
        response.accountType = config.fallbackMode;
        response.businessKey = config.port;
        response.deviceInfo = config.deviceId;
        return response;
    }

    @Override
    public final int getTag() {
        return 0x0384;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, responseCode);
        parcel.putInt2(2, trustLevel);
        parcel.putString(3, accountId);
        parcel.putInt2(4, accountType);
        parcel.putLong2(5, businessKey);
        parcel.putString(6, deviceInfo);
    }
}
