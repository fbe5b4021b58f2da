/*
 * TLV item with tag 898 that carries a session id string and five ints in fields 1 to 6. writeTo
 * and CREATOR agree on this mapping, so each value is read from the field it was written to.
 */
package app.handoff.message3;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SessionMessage extends TlvItem {

    public int retries;
    public int timeout;
    public int state;
    public int version;
    public int flags;
    public String sessionId;

    public SessionMessage() {
    }

    @Override
    public int getTag() {
        // Must match key 898 in MessageRegistry's static map.
        return 898;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        TlvParcel pcl = (TlvParcel) parcel;
        // Fields are numbered 1 sessionId, 2 state, 3 flags, 4 timeout, 5 retries, 6 version,
        // which is not their declaration order, so change writeTo and CREATOR together.
        pcl.putString(1, this.sessionId);
        pcl.putInt2(2, this.state);
        pcl.putInt2(3, this.flags);
        pcl.putInt2(4, this.timeout);
        pcl.putInt2(5, this.retries);
        pcl.putInt2(6, this.version);
    }

    public static final SessionMessage.Creator CREATOR = new SessionMessage.Creator() {
        @Override
        public TlvItem create(CommandCodec parcel) {
            SessionMessage message = new SessionMessage();
            TlvParcel pcl = (TlvParcel) parcel;
            message.sessionId = pcl.getString(1);
            message.state = pcl.getInt(2);
            message.flags = pcl.getInt(3);
            message.timeout = pcl.getInt(4);
            message.retries = pcl.getInt(5);
            message.version = pcl.getInt(6);
            return message;
        }
    };
}
