package handoff.source;

import app.tlv.TlvItem;
import handoff.auth2.DeviceAuthBase;

/**
 * The source connection's posted steps, selected by kind: 6 starts the device-manager
 * authentication of a device once the components it needs are up; 10 handles a received message
 * on the connection's own looper.
 */
public final class SourceTask implements Runnable {
    public final Object target;

    public final Object arg;

    public final int kind;

    public SourceTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 6) {
            ((DeviceAuthBase) target).startAuthRequest((String) arg);
        } else {
            ((PhonePadSourceConnect2) target).processReceivedMessage((TlvItem) arg);
        }
    }
}
