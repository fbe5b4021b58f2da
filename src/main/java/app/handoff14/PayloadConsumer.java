package app.handoff14;

import app.handoff15.ConnectionInfo;

import util.HandoffSecurity;

import java.util.function.Consumer;

/**
 * Mode 0 expects a HandoffChannel argument and any other mode a ConnectionInfo; the wrong type
 * throws ClassCastException.
 */
public final class PayloadConsumer implements Consumer {
    public final int mode;

    public final byte[] payload;

    // Mode 0 forwards the payload to a channel; any other mode stores its encoded form as the title.
    @Override
    public final void accept(Object obj) {
        if (this.mode == 0) {
            ((HandoffChannel) obj).sendBytes(this.payload);
        } else {
            ((ConnectionInfo) obj).mTitle = HandoffSecurity.toHex(this.payload, this.payload.length);
        }
    }

    public PayloadConsumer(byte[] payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }
}
