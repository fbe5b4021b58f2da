package app.handoff.message;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.Optional;

/**
 * One phone call as HandoffInCallService tells the PC about it during collaboration. Field tags:
 * 1 callId, 2 callState, 3 callNum, 4 contactName, 5 contactDetail, 6 displayId,
 * 7 virtualDisplayId, 8 headSetDevice, 9 activatedState (1 when the call was already active or
 * held when it was added).
 */
public final class CallInfo extends TlvItem {
    public String callId;
    public int callState;
    public String callNum;
    public String contactName;
    public String contactDetail;
    public int displayId;
    public int virtualDisplayId;
    public int headSetDevice;
    public int activatedState;

    @Override
    public final int getTag() {
        return 0x2301;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            CallInfo info = new CallInfo();
            TlvParcel p = (TlvParcel) parcel;
            info.callId = p.getString(1);
            info.callState = p.getInt(2);
            info.callNum = p.getString(3);
            info.contactName = p.getString(4);
            info.contactDetail = p.getString(5);
            info.displayId = p.getInt(6);
            info.virtualDisplayId = p.getInt(7);
            info.headSetDevice = p.getInt(8);
            info.activatedState = p.getInt(9);
            return info;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        if (parcel == null) {
            Log.e("HandoffCallInfo", "dest is null when writeToParcel");
            return;
        }
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, this.callId);
        p.putInt2(2, this.callState);
        p.putString(3, this.callNum);
        p.putString(4, this.contactName);
        p.putString(5, this.contactDetail);
        p.putInt2(6, this.displayId);
        p.putInt2(7, this.virtualDisplayId);
        p.putInt2(8, this.headSetDevice);
        p.putInt2(9, this.activatedState);
    }

    /**
     * A copy to hand to another thread, so later state changes to this entry do not alter a send
     * already queued.
     */
    public final Optional<CallInfo> clone() {
        CallInfo copy = new CallInfo();
        copy.callId = this.callId;
        copy.callState = this.callState;
        copy.callNum = this.callNum;
        copy.contactName = this.contactName;
        copy.contactDetail = this.contactDetail;
        copy.displayId = this.displayId;
        copy.virtualDisplayId = this.virtualDisplayId;
        copy.headSetDevice = this.headSetDevice;
        copy.activatedState = this.activatedState;
        return Optional.of(copy);
    }

    @Override
    public final String toString() {
        return "CallInfo{callId=" + this.callId + ", callState=" + this.callState + '}';
    }
}
