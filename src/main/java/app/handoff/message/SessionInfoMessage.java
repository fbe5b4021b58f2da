/*
 * TLV message with tag 0x403 that carries session fields under keys 1 to 9: code, name, count,
 * timestamp, width, height, flags, label and level. Its layout differs from DeviceInfoMessage: key
 * 3 is an int count rather than bytes, and label and level swap to keys 8 and 9. MessageRegistry
 * maps 0x403 to this parser.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import android.util.Log;

public class SessionInfoMessage extends TlvItem {
    private static final String TAG = "h";
    public int code;
    public String name;
    public int count;
    public long timestamp;
    public int width;
    public int height;
    public int flags;
    public String label;
    public int level;

    @Override
    public void writeTo(CommandCodec parcel) {
        // A null parcel only logs an error, and nothing is written.
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, code);
            ((TlvParcel) parcel).putString(2, name);
            ((TlvParcel) parcel).putInt2(3, count);
            ((TlvParcel) parcel).putLong2(4, timestamp);
            ((TlvParcel) parcel).putInt2(5, width);
            ((TlvParcel) parcel).putInt2(6, height);
            ((TlvParcel) parcel).putInt2(7, flags);
            ((TlvParcel) parcel).putString(8, label);
            ((TlvParcel) parcel).putInt2(9, level);
        } else {
            Log.e(TAG, "dest is null when writeToParcel");
        }

    }

    @Override
    public int getTag() {
        return 0x403;
    }

    public static final SessionInfoMessageParser PARSER = new SessionInfoMessageParser();

    /**
     * Reads each key with the type writeTo used: a long at key 4, strings at keys 2 and 8, and
     * ints elsewhere.
     */
    static final class SessionInfoMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final SessionInfoMessage message = new SessionInfoMessage();
            message.code = ((TlvParcel) parcel).getInt(1);
            message.name = ((TlvParcel) parcel).getString(2);
            message.count = ((TlvParcel) parcel).getInt(3);
            message.timestamp = ((TlvParcel) parcel).getLong(4);
            message.width = ((TlvParcel) parcel).getInt(5);
            message.height = ((TlvParcel) parcel).getInt(6);
            message.flags = ((TlvParcel) parcel).getInt(7);
            message.label = ((TlvParcel) parcel).getString(8);
            message.level = ((TlvParcel) parcel).getInt(9);
            return message;
        }
    }
}
