package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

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
