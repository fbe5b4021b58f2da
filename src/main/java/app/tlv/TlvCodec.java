/*
 * Turns a TlvItem into a framed byte array and back. encode makes a fresh parcel through newParcel
 * and stores the item's tag as its type. The item then appends its fields, and encode prepends the
 * type as a big-endian header of headerSize bytes before joining all buffers. decode reads that
 * header back into a type and parses the remaining bytes into nodes with TlvUtil.parseNodes. It
 * then hands the filled parcel to the Creator that the subclass's findCreator returns for that
 * type.
 */
package app.tlv;

import java.nio.ByteBuffer;

import app.handoff11.AppLogger;

import app.handoff2.TextHelper;
import util.CommUtils;

public abstract class TlvCodec {
    /**
     * Returns the factory for a decoded type; a null result makes decode return null.
     */
    public abstract TlvItem.Creator<?> findCreator(int type);
    public final byte[] encode(TlvItem item) {
        CommandCodec parcel = newParcel();
        ((TlvParcel)parcel).type = item.getTag();
        item.writeTo(parcel);
        int header = ((TlvParcel)parcel).headerSize;
        byte[] typeBuf = new byte[header];
        int typeTmp = ((TlvParcel)parcel).type;
        // Fills the header from its last byte backwards; with headerSize 2, type 258 gives the
        // bytes 1 and 2.
        for (int i = typeBuf.length - 1; i >= 0; i--) {
            typeBuf[i] = CommUtils.intToByte(typeTmp % 256);
            typeTmp /= 256;
        }
        ((TlvParcel)parcel).buffers.add(0, ByteBuffer.allocate(((TlvParcel)parcel).headerSize).put(typeBuf));
        ((TlvParcel)parcel).byteCount += ((TlvParcel)parcel).headerSize;
        // byteCount now covers the header plus every field, so the output is filled exactly; each
        // piece's whole backing array is copied, which relies on every buffer having been
        // allocated to its exact size.
        ByteBuffer byteBuffer = ByteBuffer.allocate(((TlvParcel)parcel).byteCount);
        int buffersSize = ((TlvParcel)parcel).buffers.size();
        for (int i = 0; i < buffersSize; i++) {
            ByteBuffer buffer = (ByteBuffer)((TlvParcel)parcel).buffers.get(i);
            if(buffer == null)
                continue;
            byteBuffer.put(buffer.array());
        }
        return byteBuffer.array();
    }

    public final TlvItem decode(byte[] buf, int length, int position) {
        CommandCodec parcel = newParcel();
        ((TlvParcel)parcel).type = 0;
        // Rejects input too short to hold the header.
        if(buf == null || position < 0 || ((TlvParcel)parcel).headerSize > buf.length - position) {
            AppLogger.info("Handoff-Parceler", "loadbuffer invalid header position");
            return null;
        }
        int i;
        for (i = 0; i < ((TlvParcel)parcel).headerSize; i++) {
            int value = buf[position + i] & 0xFF;
            ((TlvParcel)parcel).type = ((TlvParcel)parcel).type * 256 + value;
        }
        position += ((TlvParcel)parcel).headerSize;
        boolean result = true;
        try {
            // length counts the header too, so only the bytes after it are parsed.
            length -= ((TlvParcel)parcel).headerSize;
            ((TlvParcel)parcel).children = TlvUtil.parseNodes(buf, position, length, 0);
        } catch(TlvException ex) {
            result = false;
            AppLogger.info("Handoff-Parceler", TextHelper.startBuilder("loadbuffer builderTlvList error: ").append(ex.getMessage()).toString());
        }
        if(!result)
            return null;
        TlvItem.Creator<?> creator = findCreator(((TlvParcel)parcel).type);
        if(creator == null)
            return null;
        TlvItem item = (TlvItem)creator.create(parcel);
        return item;
    }

    public CommandCodec newParcel() {
        return new TlvParcel();
    }
}
