/*
 * Frames one IME event as a type byte, a big-endian short length and a payload body. The
 * constructor's type picks FocusPayload or TextPayload. readFromBytes and writeToBytes hand the
 * body to that payload object, which stays the same even when a read overwrites type.
 */
package com.huawei.pcassistant.collaboration.ime;

import app.handoff2.TextHelper;

import android.util.Log;


import java.nio.ByteBuffer;
import java.util.Arrays;

import util.LogUtils;

public final class ImeMessage {
    public byte type;

    public short length = 0;

    public ImePayload payload;

    public ImeMessage(byte type) {
        this.type = type;
        if (type == TYPE_FOCUS_EVENT) {
            payload = new FocusPayload();
        } else {
            payload = new TextPayload();
        }
    }

    public final ImeMessage readFromBytes(byte[] data) {
        if (data == null) {
            Log.w("b", "readFromBytes, data is null");
            return this;
        }

        // Three bytes or fewer are rejected, so a parsed message always has at least one payload
        // byte after the 3-byte prefix.
        if (data.length <= 3) {
            Log.w("b", TextHelper.startBuilder("read invalid data, data length:").append(data.length).toString());
            return this;
        }

        type = data[0];
        // Combines bytes 1 and 2 big-endian, so 0x01 and 0x02 give 258; masking stops a negative
        // byte from sign-extending into the other half.
        length = (short) ((data[1] << 8) & 0xFF00 | data[2] & 0xFF);
        LogUtils.checkModuleLoggable("b");
        if (payload != null) {
            payload.readFromBytes(Arrays.copyOfRange(data, 3, data.length));
        }
        return this;
    }

    /**
     * message数据转换为数组
     */
    byte[] writeToBytes() {
        if (payload == null) {
            Log.w("b", "writeToBytes, detail is null");
            return new byte[0];
        }
        // payload 数据
        byte[] payloadData = payload.writeToBytes();

        // length is written as stored, not recomputed from payloadData, so it matches the body
        // only if the caller set it accordingly.
        ByteBuffer buffer = ByteBuffer.allocate(payloadData.length + 3);
        buffer.put(type);
        buffer.putShort(length);
        buffer.put(payloadData);
        return buffer.array();
    }

    /**
     * 0代表输入事件
     */
    public static final byte TYPE_INPUT_EVENT = 0b00000000;
    public static final byte TYPE_FOCUS_EVENT = 0b00000001;

    public final int payloadSize() {
        return payload == null ? 0 : payload.size();
    }
}
