/*
 * Moves a group description between an object and a TlvParcel: name (field 1), key bytes (field
 * 2), flags (field 3) and token (field 4). DECODER fills a new instance field by field, and
 * writeTo emits the same four numbered fields, so a numbering change must be mirrored on both
 * sides.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffDFSCreateGroupNotification extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffDFSCreateGroupNotification result =
                new HandoffDFSCreateGroupNotification();
            TlvParcel parcel = (TlvParcel) dest;
            result.groupName = parcel.getString(1);
            result.groupKey = parcel.getBytes(2);
            result.groupFlags = parcel.getInt(3);
            result.groupToken = parcel.getString(4);
            return result;
        }
    };
    public String groupName;
    public byte[] groupKey;
    public int groupFlags;
    public String groupToken;

    @Override
    public final int getTag() {
        return 257;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest logs an error and returns without writing, and the group fields are left
        // untouched.
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putString(1, this.groupName);
            parcel.putBytes(2, this.groupKey);
            parcel.putInt2(3, this.groupFlags);
            parcel.putString(4, this.groupToken);
        } else {
            Log.e("Handoff-HandoffDFSCreateGroupNotification",
                "dest is null when writeToParcel");
        }
    }
}
