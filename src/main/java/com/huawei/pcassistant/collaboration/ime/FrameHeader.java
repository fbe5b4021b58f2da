/*
 * Builds a fixed 10-byte frame header: a flag byte, a byte holding the low seven bits of version,
 * the big-endian sequence short, then six zero bytes.
 */
package com.huawei.pcassistant.collaboration.ime;

import java.nio.ByteBuffer;

/**
 * 帧头，共10字节：标志位、版本、长度及6字节保留
 */
public final class FrameHeader {
    public short version = 2;

    public short sequence = 0;

    /**
     * 利用掩码获取byte中的某位值
     *
     * @param value 输入值
     * @param start 开始位
     * @param size  提取位数
     * @return 返回值
     */
    public final byte extractBits(short value, int start, int size) {
        byte mask = 0;
        for (int i = start; i < start + size; i++) {
            mask |= 1 << (7 - i);
        }
        // The mask picks bits counted from the most significant end; for example, start 1 and size
        // 7 give mask 0x7F and shift 0, so version 2 yields 2.
        return (byte) ((value & mask) << (8 - start - size));
    }

    byte[] getHeaderBytes() {
        // Every flag call here passes value 0, so each masked result, and therefore this byte, is
        // 0.
        byte byte10 = extractBits((short) 0, 0, 3);
        byte10 |= extractBits((short) 0, 3, 1);
        byte10 |= extractBits((short) 0, 4, 1);
        byte10 |= extractBits((short) 0, 5, 1);
        byte10 |= extractBits((short) 0, 6, 1);
        byte10 |= extractBits((short) 0, 1, 1) >> 1;
        byte byte11 = 0;
        byte11 |= extractBits(version, 1, 7);
        byte byte6 = 0;
        byte byte7 = 0;
        byte byte8 = 0;
        byte byte9 = 0;

        ByteBuffer header = ByteBuffer.allocate(10);
        header.put(byte10);
        header.put(byte11);
        header.putShort(sequence);
        header.put(byte6);
        header.put(byte7);
        header.put(byte8);
        header.put(byte9);
        // Writing byte9 three times fills the reserved area to six bytes, which brings the header
        // to ten bytes.
        header.put(byte9);
        header.put(byte9);
        return header.array();
    }
}
