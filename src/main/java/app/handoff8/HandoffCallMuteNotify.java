/*
 * Carries a call id and a mute state, both as strings in fields 1 and 2 of TLV item 12545.
 * MessageFactory maps tag 12545 to this CREATOR, so incoming items with that tag are rebuilt here.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Call mute notify.
 */
public final class HandoffCallMuteNotify extends TlvItem {
    private static final String TAG_STR = "Handoff-HandoffCallMuteNotify";

    /**
     * Call id.
     */
    public String callId;

    /**
     * Mute state.
     */
    public String muteState;

    @Override
    public int getTag() {
        return 12545;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            HandoffCallMuteNotify message = new HandoffCallMuteNotify();
            TlvParcel parcel = (TlvParcel) source;
            message.callId = parcel.getString(1);
            message.muteState = parcel.getString(2);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }
        // callId and muteState are passed on as they are, which is null for either one never
        // assigned, since neither field has an initializer.
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putString(1, callId);
        parcel.putString(2, muteState);
    }
}
