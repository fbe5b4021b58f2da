/*
 * Serializes one outgoing frame as the header's 10 bytes followed by the serialized message.
 */
package com.huawei.pcassistant.collaboration.ime;

import app.handoff2.TextHelper;

import android.util.Log;

import java.nio.ByteBuffer;

public final class ImeFrame {
    public static final String TAG = TextHelper.appendSimpleName(ImeFrame.class, TextHelper.startBuilder("HANDoff-"));

    public FrameHeader header;

    public ImeMessage message;

    public final byte[] toBytes() {
        // A missing message yields an empty array, while header is used without a check and must
        // be set before toBytes is called.
        if (message == null) {
            Log.w(TAG, "writeToBytes, detail is null");
            return new byte[0];
        }

        // message byte[]
        byte[] msgData = message.writeToBytes();
        // frame byte[]，帧头10字节
        ByteBuffer buffer = ByteBuffer.allocate(msgData.length + 10);
        buffer.put(header.getHeaderBytes());
        buffer.put(msgData);
        return buffer.array();
    }
}
