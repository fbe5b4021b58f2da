package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

/**
 * Resolves TLV tags to Creators through a static map holding two entries, 0x104 and 0x204, each
 * mapped to a TypedIntStringMessage variant. newParcel supplies a fresh TlvParcel each time. The
 * static block fills the map during class initialization, before getInstance or findCreator can
 * run.
 */
public final class MessageFactoryB extends TlvCodec {
    public static MessageFactoryB instance;

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int type) {
        return factories.get(type);
    }

    public static HashMap<Integer, TlvItem.Creator<?>> factories;

    static {
        factories = new HashMap<Integer, TlvItem.Creator<?>>(10);
        factories.put(0x104, TypedIntStringMessage260.CREATOR);
        factories.put(0x204, TypedIntStringMessage2.CREATOR);
    }

    /**
     * Synchronized on the class, so two threads making the first call together still share one
     * instance.
     */
    public static synchronized MessageFactoryB getInstance() {
        if (instance == null) {
            instance = new MessageFactoryB();
        }
        return instance;
    }
}
