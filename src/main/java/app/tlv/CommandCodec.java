package app.tlv;

import java.util.List;

/**
 * Reads and writes the tag-length-value fields of one message; TlvParcel is the implementation
 * that TlvCodec hands to TlvItem.writeTo and TlvItem.Creator.create.
 */
public interface CommandCodec {
    byte[] getBytes(int tag);

    int getInt(int tag);

    int[] getIntArray(int tag);

    long getLong(int tag);

    <T extends TlvItem> List<T> getParcelableList(int tag, TlvItem.Creator<T> creator);

    String getString(int tag);

    long getUnsignedInt(int tag);

    void putBytes(int tag, byte[] value);

    void putInt2(int tag, int value);

    <T extends TlvItem> void putParcelableList(int tag, List<T> value);

    void putString(int tag, String value);
}
