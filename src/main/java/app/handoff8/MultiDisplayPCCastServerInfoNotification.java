/*
 * Carries server info as a char array plus a port, sent as string field 1 and int field 2 of TLV
 * item 5633. The array is converted to and from a String at the parcel boundary.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayPCCastServerInfoNotification
 */
public final class MultiDisplayPCCastServerInfoNotification extends TlvItem {

    private static final String TAG = "Handoff-MultiDisplayPCCastServerInfoNotification";

    private static final int TYPE = 5633;

    public char[] serverInfo;

    public int port;

    @Override
    public int getTag() {
        return TYPE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            MultiDisplayPCCastServerInfoNotification message
                    = new MultiDisplayPCCastServerInfoNotification();
            TlvParcel parcel = (TlvParcel) source;
            String info = parcel.getString(1);
            // When getString returns null the field becomes an empty array, so serverInfo is not
            // null after CREATOR runs.
            message.serverInfo = info != null ? info.toCharArray() : new char[0];
            message.port = parcel.getInt(2);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        // String.valueOf builds a new String from the array's characters.
        parcel.putString(1, String.valueOf(serverInfo));
        parcel.putInt2(2, port);
    }
}
