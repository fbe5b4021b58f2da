/*
 * Carries six session fields as a TLV item with tag 2307, the key under which ParcelableRegistry
 * finds FACTORY. writeTo stores the fields under field numbers 1 to 6, and FACTORY reads them back
 * under the same numbers, so both must change together. Both cast the codec to TlvParcel.
 */
package app.onehop2;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SessionInfo extends TlvItem {
    public static final Creator FACTORY = new Creator() {

        @Override
        public TlvItem create(CommandCodec parcel) {

            SessionInfo result = new SessionInfo();
            TlvParcel tlvParcel = (TlvParcel) parcel;

            result.sessionKey = tlvParcel.getString(1);
            result.deviceName = tlvParcel.getString(2);
            result.deviceAddress = tlvParcel.getString(3);
            result.channelType = tlvParcel.getInt(4);
            result.extraInfo = tlvParcel.getString(5);
            result.status = tlvParcel.getInt(6);

            return result;
        }

    };

    public String sessionKey;
    public String deviceName;
    public String deviceAddress;
    public int channelType;
    public String extraInfo;
    public int status;

    @Override
    public final void writeTo(CommandCodec parcel) {

        TlvParcel tlvParcel = (TlvParcel) parcel;

        tlvParcel.putString(1, sessionKey);
        tlvParcel.putString(2, deviceName);
        tlvParcel.putString(3, deviceAddress);
        tlvParcel.putInt2(4, channelType);
        tlvParcel.putString(5, extraInfo);
        tlvParcel.putInt2(6, status);
    }

    @Override
    public final int getTag() {
        return 2307;
    }

}
