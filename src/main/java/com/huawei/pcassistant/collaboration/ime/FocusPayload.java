/*
 * Carries the phone's input focus state and a cursor rectangle as an IME payload. writeToBytes
 * emits a 17-byte record: a state byte followed by four big-endian ints, and size reports that
 * same 17. readFromBytes accepts only a 9-byte record: a state byte followed by four big-endian
 * shorts, each widened into the int fields.
 */
package com.huawei.pcassistant.collaboration.ime;

import app.handoff2.TextHelper;

import android.util.Log;


import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class FocusPayload extends ImePayload {
    public static final String TAG = TextHelper.appendSimpleName(FocusPayload.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * The wire value is the raw byte; STATE_OPERATE_ON_PHONE (0b11) shares its low bit with
     * STATE_ON_EDIT (0b01).
     */
    public byte focusState = 0;

    /**
     * The cursor rectangle edges are written as 4-byte ints but read from 2-byte shorts, and
     * widening keeps the sign, so 0xFFFE reads as -2.
     */
    public int left = 0;

    public int top = 0;

    public int right = 0;

    public int bottom = 0;

    /**
     * 无编辑
     */
    public static final byte STATE_DROP_FOCUS = 0b00000000;

    /**
     * 正在编辑
     */
    public static final byte STATE_ON_EDIT = 0b00000001;

    /**
     * 操作手机
     */
    public static final byte STATE_OPERATE_ON_PHONE = 0b00000011;

    @Override
    public final byte[] writeToBytes() {
        // 4个光标坐标(left,top,right,bottom) + 1个焦点状态
        int dataSize = 4 * Integer.BYTES + 1;

        // Order is state first, then left, top, right, bottom. size() must stay equal to this size.
        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        buffer.put(focusState);
        buffer.putInt(left);
        buffer.putInt(top);
        buffer.putInt(right);
        buffer.putInt(bottom);
        return buffer.array();
    }

    @Override
    public final ImePayload readFromBytes(byte[] data) {
        if (data == null) {
            Log.w(TAG, "readFromBytes, data is null");
            return this;
        }

        // 1个焦点状态 + 4个short光标坐标
        if (data.length == (Byte.BYTES + 4 * Short.BYTES)) {
            focusState = data[0];
            // Wrapping at offset 1 skips the state byte, and the short view starts at that
            // position, so index 0 covers bytes 1 and 2, big-endian by ByteBuffer default.
            ShortBuffer buffer = ByteBuffer.wrap(data, Byte.BYTES, data.length - Byte.BYTES).asShortBuffer();
            left = buffer.get(0);
            top = buffer.get(1);
            right = buffer.get(2);
            bottom = buffer.get(3);
        } else {
            // Any other length leaves every field unchanged and still returns this, so a caller
            // cannot tell a rejected record from a parsed one.
            Log.w(TAG, TextHelper.startBuilder("invalid focus msg, length:").append(data.length).toString());
        }
        return this;
    }

    @Override
    public final int size() {
        return Byte.BYTES + 4 * Integer.BYTES;
    }
}
