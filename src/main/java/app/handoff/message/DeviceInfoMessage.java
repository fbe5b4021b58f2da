/*
 * TLV message with tag 0x303 that carries nine device fields under keys 1 to 9: code, name, raw
 * bytes, timestamp, width, height, flags, level and label. writeTo and the parser must use the
 * same key and type for each field, because the parser reads by key. MessageRegistry maps tag
 * 0x303 to this parser.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import android.util.Log;

public final class DeviceInfoMessage extends TlvItem {
    private static final String TAG = "g";

    public int code;
    public String name;
    public byte[] data;
    public long timestamp;
    public int width;
    public int height;
    public int flags;
    public int level;
    public String label;

    @Override
    public void writeTo(CommandCodec parcel) {
        // A null parcel is logged and nothing is written, instead of throwing.
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, code);
            ((TlvParcel) parcel).putString(2, name);
            ((TlvParcel) parcel).putBytes(3, data);
            ((TlvParcel) parcel).putLong2(4, timestamp);
            ((TlvParcel) parcel).putInt2(5, width);
            ((TlvParcel) parcel).putInt2(6, height);
            ((TlvParcel) parcel).putInt2(7, flags);
            ((TlvParcel) parcel).putInt2(8, level);
            ((TlvParcel) parcel).putString(9, label);
        } else {
            Log.e(TAG, "dest is null when writeToParcel");
        }
    }

    @Override
    public int getTag() {
        return 0x303;
    }

    public static final DeviceInfoMessageParser PARSER = new DeviceInfoMessageParser();


    /**
     * Has no null check, so it expects a parcel. Key 3 is read as raw bytes, key 4 as a long, keys
     * 2 and 9 as strings, and the rest as ints.
     */
    static final class DeviceInfoMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final DeviceInfoMessage message = new DeviceInfoMessage();
            message.code = ((TlvParcel) parcel).getInt(1);
            message.name = ((TlvParcel) parcel).getString(2);
            message.data = ((TlvParcel) parcel).getBytes(3);
            message.timestamp = ((TlvParcel) parcel).getLong(4);
            message.width = ((TlvParcel) parcel).getInt(5);
            message.height = ((TlvParcel) parcel).getInt(6);
            message.flags = ((TlvParcel) parcel).getInt(7);
            message.level = ((TlvParcel) parcel).getInt(8);
            message.label = ((TlvParcel) parcel).getString(9);
            return message;
        }
    }
}
