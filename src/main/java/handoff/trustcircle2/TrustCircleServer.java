/*
 * Receives TLV items on a ModelChannel and hands them to a listener chosen by mode. Mode 0 expects
 * a MessageListener and routes sign commands (tag 5379) to onSignResult and auth commands (tag
 * 5635) to onTransmit. Any other mode expects a DataListener and passes the payload of
 * AuthDataMessage items with tag 8193 to onData.
 */
package handoff.trustcircle2;

import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import handoff.security.AuthDataMessage;
import handoff.security.AuthSessionCallbackProxy;
import handoff.security.DataListener;
import util.LogUtils;

public final class TrustCircleServer extends AuthSessionCallbackProxy {

    /**
     * Fixed at construction, so one server instance only ever dispatches one of the two families
     * of items.
     */
    public final int mode;
    /**
     * Stored as Object and cast per mode, so it must implement the interface that mode uses, or
     * the cast fails with ClassCastException.
     */
    public Object listener;

    public TrustCircleServer(ModelChannel channel, Object listener, int mode) {
        super(channel);
        this.mode = mode;
        this.listener = listener;
    }

    @Override // handoff.security.AuthSessionCallbackProxy
    public final void onDataReceived(TlvItem tlvItem) {
        switch (mode) {
            case 0:
                int tag = tlvItem.getTag();
                TextHelper.logDebugStringInt("receive parcelableId : ", tag, "Handoff-TrustCircleServer");
                if (tag == 5379) {
                    LogUtils.checkModuleLoggable("Handoff-TrustCircleServer");
                    // Both the tag and the runtime type must match; an item with the right tag but
                    // another class is dropped silently.
                    if (tlvItem instanceof TrustCircleSignCmd) {
                        MessageListener messageListener = (MessageListener) listener;
                        if (messageListener != null) {
                            messageListener.onSignResult((TrustCircleSignCmd) tlvItem);
                        }
                    }
                } else if (tag != 5635) {
                } else {
                    LogUtils.checkModuleLoggable("Handoff-TrustCircleServer");
                    if (tlvItem instanceof TrustCircleAuthCmd) {
                        MessageListener messageListener = (MessageListener) listener;
                        if (messageListener != null) {
                            messageListener.onTransmit((TrustCircleAuthCmd) tlvItem);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // Items with any other tag are ignored in this mode, as are 8193 items that are
                // not AuthDataMessage.
                if (tlvItem.getTag() == 8193) {
                    LogUtils.logInfo("Handoff-HiChainServer", "receive HICHAIN_SECURITY_NOTIFICATION");
                    if (tlvItem instanceof AuthDataMessage) {
                        DataListener dataListener = (DataListener) listener;
                        if (dataListener != null) {
                            dataListener.onData(((AuthDataMessage) tlvItem).getData());
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
