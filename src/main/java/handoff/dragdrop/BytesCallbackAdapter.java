/*
 * Passes bytes that arrive on a ByteChannel to the file transport session held by the owner's
 * outer object. When that session is null, the bytes are dropped without error.
 */
package handoff.dragdrop;

import stream.ByteChannel;
import app.handoff2.FileTransport;

/**
 * 将收到的字节转交给当前传输会话.
 */
public final class BytesCallbackAdapter implements ByteChannel.DataSink {

    public final DragDropBasicModeBusiness.SessionCallback owner;

    @Override
    public final void write(byte[] data, int offset, int length) {
        FileTransport session = owner.outer.session;
        if (session != null) {
            session.onBytes(data);
        }
    }

    public BytesCallbackAdapter(DragDropBasicModeBusiness.SessionCallback owner) {
        this.owner = owner;
    }

}
