/*
 * Reads and writes tag-length-value records. For reading, a parcel wraps a list of TlvNode
 * children that TlvUtil.parseNodes produced, and each getter scans those children for the first
 * node with the requested tag. For writing, each put method appends one ByteBuffer holding tag,
 * length and value to buffers and adds its size to byteCount. putParcelableList nests records by
 * inserting header buffers at recorded positions once the body length is known. Lengths use
 * TlvUtil.encodeLength, and container tags have 128 added so the parser treats their values as
 * nested nodes.
 */
package app.tlv;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.handoff11.AppLogger;

import app.handoff2.TextHelper;
import util.CommUtils;

public final class TlvParcel implements CommandCodec {
    public int type = 0;

    /**
     * Set to 2 by the no-argument constructor and to 1 by the constructor that takes children.
     */
    public int headerSize = 2;

    /**
     * Stays null for a parcel being written, and every getter then returns null or 0.
     */
    public List<TlvNode> children = null;
    /**
     * Encoded pieces in wire order. putParcelableList inserts headers at earlier indexes, so the
     * order of this list is the layout.
     */
    public LinkedList buffers;
    /**
     * Running total of bytes in buffers. Nested lengths are computed as differences of this value,
     * so every put must add exactly what it appended.
     */
    public int byteCount = 0;

    public TlvParcel() {
        this.buffers = new LinkedList<>();
    }

    /**
     * Right-aligns the bytes in a zeroed 4-byte big-endian buffer, so shorter values are
     * zero-extended. For example, {0x01, 0x02} becomes 00 00 01 02, which is 258, and a single
     * 0xFF reads as 255. An out-of-range request is logged and returns -1.
     */
    public int bytesToInt(byte[] src, int position, int length) {
        if(length <= 0 || length > 4 || length > src.length - position || position < 0 || position > src.length) {
            AppLogger.info("Handoff-Parceler", TextHelper.buildFiveParts("bytesToInt: invalid parameter: position ", position, " length ", length, " bytes.length ").append(src.length).toString());
            return -1;
        }
        byte[] bytes = new byte[4];
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        ((Buffer) buffer).position(bytes.length - length);
        buffer.put(src, position, length);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }

    @Override
    public byte[] getBytes(int tag) {
        if(this.children == null)
            return null;
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node == null || node.tag != tag)
                continue;
            return node.value;
        }
        return null;
    }

    @Override
    public int getInt(int tag) {
        int result = 0;
        if(this.children == null) {
            return result;
        }
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node == null) {
                continue;
            } else if(node.tag != tag) {
                continue;
            } else {
                if(node.value == null)
                    return result;
                result = bytesToInt(node.value, 0, node.value.length);
                return result;
            }
        }
        return result;
    }

    @Override
    public int[] getIntArray(int tag) {
        if(this.children == null)
            return null;
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node == null || node.tag != tag) {
                continue;
            } else {
                if(node.value == null) {
                    return null;
                }
                int[] ints = new int[node.value.length / 4];
                for (int j = 0; j < ints.length; j++) {
                    int value = bytesToInt(node.value, j * 4, 4);
                    ints[j] = value;
                }
                return ints;
            }
        }
        return null;
    }

    /**
     * Same right-aligned big-endian widening as bytesToInt, but to 8 bytes. Invalid ranges give
     * -1.
     */
    private long bytesToLong(byte[] bytes, int position, int length) {
        if(length <= 0 || length > 8 || length > bytes.length - position || position < 0 || position > bytes.length) {
            AppLogger.info("Handoff-Parceler", TextHelper.buildFiveParts("bytesToLong: invalid parameter: position ", position, " length ", length, " bytes.length ").append(bytes.length).toString());
            return -1;
        }
        byte[] fullBytes = new byte[8];
        ByteBuffer buffer = ByteBuffer.allocate(fullBytes.length);
        ((Buffer) buffer).position(fullBytes.length - length);
        buffer.put(bytes, position, length);
        ((Buffer) buffer).flip();
        long rv = buffer.getLong();
        return rv;
    }

    @Override
    public long getLong(int tag) {
        long result = 0;
        if(this.children == null) {
            return result;
        }
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node == null) {
                continue;
            } else if(node.tag != tag) {
                continue;
            } else {
                if(node.value == null) {
                    return result;
                }
                result = bytesToLong(node.value, 0, node.value.length);
                return result;
            }
        }
        return result;
    }

    @Override
    public <T extends TlvItem> List<T> getParcelableList(int tag, TlvItem.Creator<T> creator) {
        if(this.children == null) {
            return null;
        }
        try {
            List<T> list = new ArrayList<T>();
            int childCount = this.children.size();
            for (int i = 0; i < childCount; i++) {
                TlvNode node = this.children.get(i);
                // Containers are written with tag + 128, the high bit that parseNodes uses to mark
                // nested nodes.
                if(node == null || node.tag != tag + 128) {
                    continue;
                }
                // A zero-length container is parsed with no children, so it reads back as an empty
                // list.
                if(node.children == null) {
                    return list;
                }
                int count = node.children.size();
                for (int j = 0; j < count; j++) {
                    TlvNode child = node.children.get(j);
                    if(child == null)
                        continue;
                    // An item node of length zero has null children, so that item's getters return
                    // null or 0.
                    T item = creator.create(new TlvParcel(child.children));
                    list.add(item);
                }
                return list;
            }
            return list;
        } catch(IllegalArgumentException | IndexOutOfBoundsException ex) {
            AppLogger.info("Handoff-Parceler", "readParcelableArray error");
            return null;
        }
    }

    @Override
    public String getString(int tag) {
        if(this.children == null) {
            return null;
        }
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node == null || node.tag != tag) {
                continue;
            }
            if(0 == node.length) {
                Log.w("Handoff-Parceler", "read String null.");
                return "";
            } else {
                String result = new String(node.value, StandardCharsets.UTF_8);
                return result;
            }
        }
        return null;
    }

    @Override
    public long getUnsignedInt(int tag) {
        long result = 0;
        if(this.children == null) {
            return result;
        }
        int childCount = this.children.size();
        for (int i = 0; i < childCount; i++) {
            TlvNode node = this.children.get(i);
            if(node != null && node.tag == tag) {
                if(node.value == null) {
                    return result;
                }
                result = bytesToInt(node.value, 0, node.value.length) & 0xFFFFFFFFL;
                return result;
            }
        }
        return result;
    }

    @Override
    public void putBytes(int tag, byte[] value) {
        if(value == null)
            return;
        byte[] cmd = TlvUtil.encodeLength(value.length);
        int length = 1 + cmd.length + value.length;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(cmd).put(value);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    @Override
    public void putInt2(int tag, int value) {
        int length = 2 + 4;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(CommUtils.intToByte(4)).putInt(value);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    /**
     * Each int takes 4 big-endian bytes. Three ints give length 12, which encodes in one byte, for
     * 14 bytes in total.
     */
    public void putIntArray(int tag, int[] value) {
        if(value == null)
            return;
        byte[] cmd = TlvUtil.encodeLength(value.length * 4);
        int length = 1 + cmd.length + value.length * 4;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(cmd);
        for (int i : value)
            buffer.putInt(i);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    /**
     * Fixed 10 bytes: tag, length byte 8, and a big-endian long.
     */
    public void putLong2(int tag, long value) {
        int length = 2 + 8;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(CommUtils.intToByte(8)).putLong(value);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    @Override
    public <T extends TlvItem> void putParcelableList(int tag, List<T> value) {
        if(value == null) {
            return;
        }
        int sizeIndex = this.buffers.size();
        int startByteCount = this.byteCount;
        int valueSize = value.size();
        int i = 0;
        for (i = 0; i < valueSize; i++) {
            TlvItem item = value.get(i);
            if(item == null)
                continue;
            int childTag = item.getTag();
            int childIndex = this.buffers.size();
            int startByteCount2 = this.byteCount;
            item.writeTo(this);
            // This relies on writeTo adding its bytes only through put methods that update
            // byteCount.
            int childLength = this.byteCount - startByteCount2;
            byte[] cmd = TlvUtil.encodeLength(childLength);
            int childBinLength = 1 + cmd.length;
            ByteBuffer temp = ByteBuffer.allocate(childBinLength).put(CommUtils.intToByte(childTag + 128)).put(cmd);

            // Inserting at the index captured before writeTo places the header ahead of the item's
            // fields.
            this.buffers.add(childIndex, temp);
            this.byteCount += childBinLength;
        }
        // Includes the item headers, because byteCount was increased as each one was inserted.
        int totalLength = this.byteCount - startByteCount;
        byte[] cmd = TlvUtil.encodeLength(totalLength);
        int totalBinLength = 1 + cmd.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalBinLength).put(CommUtils.intToByte(tag + 128)).put(cmd);
        this.buffers.add(sizeIndex, buffer);
        this.byteCount += totalBinLength;
    }

    @Override
    public void putString(int tag, String value) {
        if(value == null) {
            return;
        }
        byte[] value2 = value.getBytes(StandardCharsets.UTF_8);
        byte[] cmd = TlvUtil.encodeLength(value2.length);
        int length = 1 + cmd.length + value2.length;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(cmd).put(value2);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    /**
     * Same 10-byte layout as putLong2.
     */
    public void putLongValue(int tag, long value) {
        int length = 2 + 8;
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(CommUtils.intToByte(8)).putLong(value);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    /**
     * Writes the low 32 bits as a 4-byte field, read back by getUnsignedInt.
     */
    public void putUnsignedInt(int tag, long value) {
        int length = 2 + 4;
        // The cast keeps the low 32 bits. For example, 4294967295L is written as FF FF FF FF.
        ByteBuffer buffer = ByteBuffer.allocate(length).put(CommUtils.intToByte(tag)).put(CommUtils.intToByte(4)).putInt((int) value);
        this.buffers.add(buffer);
        this.byteCount += length;
    }

    /**
     * A parcel for reading parsed children. buffers stays null here, so this form is used only
     * with the getters.
     */
    public TlvParcel(List children) {
        this.children = children;
        this.headerSize = 1;
    }
}
