/*
 * Carries typed text as UTF-16LE bytes preceded by a big-endian short byte count. readFromBytes
 * trusts that count only when it fits within the bytes that follow. writeToBytes writes
 * contentLength unchanged, so the prefix matches the text only if contentLength was set
 * beforehand.
 */
package com.huawei.pcassistant.collaboration.ime;

import app.handoff2.TextHelper;

import android.util.Log;


import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class TextPayload extends ImePayload {
    public static final String TAG = TextHelper.appendSimpleName(TextPayload.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * 文本内容
     */
    public String content;

    /**
     * This is a byte count, not a character count: "ab" in UTF-16LE is 4 bytes.
     */
    public short contentLength = 0;

    @Override
    public final byte[] writeToBytes() {
        if (content == null) {
            Log.w(TAG, "writeToBytes, content is null");
            return new byte[0];
        }

        byte[] contentData = content.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES + contentData.length);
        buffer.putShort(contentLength);
        buffer.put(contentData);
        return buffer.array();
    }

    @Override
    public final ImePayload readFromBytes(byte[] data) {
        if (data == null) {
            Log.w(TAG, "readFromBytes, data is null");
            return this;
        }

        if (data.length >= Short.BYTES) {
            contentLength = ByteBuffer.wrap(data, 0, Short.BYTES).getShort();
            // Rejects negative counts and counts larger than the remaining bytes, so 6 input bytes
            // allow at most 4 text bytes. On rejection, content keeps its previous value while
            // contentLength already holds the rejected count.
            if (contentLength < 0 || contentLength > data.length - Short.BYTES) {
                Log.w(TAG, TextHelper.startBuilder("invalid input event, content length:")
                        .append(contentLength).toString());
                return this;
            }
            content = new String(data, Short.BYTES, contentLength, StandardCharsets.UTF_16LE);
        } else {
            Log.w(TAG, TextHelper.startBuilder("invalid input event, length:").append(data.length).toString());
        }
        return this;
    }

    @Override
    public final int size() {
        // Counts the text bytes only. The 2-byte prefix written by writeToBytes() is not included.
        return content == null ? 0 : content.getBytes(StandardCharsets.UTF_16LE).length;
    }
}
