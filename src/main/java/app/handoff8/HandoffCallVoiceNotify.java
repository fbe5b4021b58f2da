/*
 * Carries two strings, voiceText and voiceExtra, as TLV fields 1 and 2. writeTo puts them into a
 * TlvParcel, and DECODER reads them back into a new instance using the same numbering, so the two
 * sides must change together.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffCallVoiceNotify extends TlvItem {
    /**
     * Expects dest to be a non-null TlvParcel, because there is no null check here as there is in
     * writeTo.
     */
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffCallVoiceNotify result = new HandoffCallVoiceNotify();
            TlvParcel parcel = (TlvParcel) dest;
            result.voiceText = parcel.getString(1);
            result.voiceExtra = parcel.getString(2);
            return result;
        }
    };
    public String voiceExtra;
    public String voiceText;

    @Override
    public final int getTag() {
        return 513;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e("Handoff-HandoffCallVoiceNotify",
                "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putString(1, this.voiceText);
        parcel.putString(2, this.voiceExtra);
    }
}
