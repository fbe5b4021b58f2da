/*
 * Describes a call in seven fields: call type, caller name, number and avatar, call state,
 * direction and flags. MessageFactory maps tag 257 to CREATOR, which reads fields 1 to 7 from a
 * TlvParcel, and writeTo writes them under the same numbers.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * HandoffCallNotify
 */
public final class HandoffCallNotify extends TlvItem {
    private static final String TAG_STR = "Handoff-HandoffCallNotify";

    /**
     * Call type.
     */
    public int callType;

    /**
     * Caller name.
     */
    public String callerName;

    /**
     * Caller number.
     */
    public String callerNumber;

    /**
     * Caller avatar.
     */
    public String callerAvatar;
    /**
     * Call state.
     */
    public int callState;

    /**
     * Call direction.
     */
    public int callDirection;

    /**
     * Call flags.
     */
    public int callFlags;

    @Override
    public int getTag() {
        return 257;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            HandoffCallNotify message = new HandoffCallNotify();
            TlvParcel parcel = (TlvParcel) source;
            // Field numbers follow declaration order; ints go through getInt and strings through
            // getString, and each number must match the one writeTo uses.
            message.callType = parcel.getInt(1);
            message.callerName = parcel.getString(2);
            message.callerNumber = parcel.getString(3);
            message.callerAvatar = parcel.getString(4);
            message.callState = parcel.getInt(5);
            message.callDirection = parcel.getInt(6);
            message.callFlags = parcel.getInt(7);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // A null destination is logged and the message is dropped without throwing.
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        // Integers use putInt2 and strings putString, mirroring the getInt and getString reads
        // above.
        parcel.putInt2(1, callType);
        parcel.putString(2, callerName);
        parcel.putString(3, callerNumber);
        parcel.putString(4, callerAvatar);
        parcel.putInt2(5, callState);
        parcel.putInt2(6, callDirection);
        parcel.putInt2(7, callFlags);
    }
}
