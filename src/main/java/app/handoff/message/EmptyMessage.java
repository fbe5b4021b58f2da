/*
 * Tag-only TLV message with tag 0x903. It writes no fields, and its parser returns a fresh empty
 * instance without reading the codec.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class EmptyMessage extends TlvItem {
    @Override
    public int getTag() {
        return 0x903;
    }

    public EmptyMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
    }

    public static final EmptyMessageParser PARSER = new EmptyMessageParser();

    /**
     * MessageRegistry registers this parser under 0x903, so an incoming tag alone yields an
     * instance.
     */
    static final class EmptyMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec node) {
            return new EmptyMessage();
        }
    }
}
