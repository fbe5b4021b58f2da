package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

/**
 * Message 37 of the register-frame channels. No receiver reads fields from it, so it carries its
 * tag alone.
 */
public final class GenericMessage extends TlvItem {

    public static final Creator<GenericMessage> PARSER = codec -> new GenericMessage();

    @Override
    public int getTag() {
        return 37;
    }

    @Override
    public void writeTo(CommandCodec codec) {
    }
}
