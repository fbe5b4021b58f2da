/*
 * Collects encoded fields as a list of ByteBuffers in write order, and keeps a running byte total
 * of everything appended.
 */
package app.parcel;

import app.clipboard.HtmlUtils;
import app.handoff2.TextHelper;

import android.text.TextUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff11.HicomApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public final class ParcelWriter implements MessageBuffer {
    public static final String PATH_PREFIX = SinkLogHelper.appendTwoStrings(TextHelper.startBuilder("file").append(File.pathSeparator), File.separator, File.separator);
    public int messageType = 0;
    public int chunkCount = 0;
    public String name = null;
    public List<ParcelChunk> currentChunk = null;
    public LinkedList<ByteBuffer> buffers = new LinkedList<>();
    /**
     * Sum of the sizes of the buffers added by writeString.
     */
    public int totalLength = 0;

    /**
     * Null or empty values add nothing. Otherwise one buffer holds the first byte of the field
     * type's byte form, the length as HicomApi encodes it, and the UTF-8 bytes. For example,
     * "héllo" is 6 UTF-8 bytes, so the buffer size is the encoded-length size plus 7.
     */
    public final void writeString(int fieldType, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] encodeLength = HicomApi.encodeLength(bytes.length);
        // one type byte, the encoded length, then the UTF-8 payload
        int length = encodeLength.length + 1 + bytes.length;
        byte[] intToBytes = HtmlUtils.intToBytes(fieldType);
        ByteBuffer put = ByteBuffer.allocate(length).put(intToBytes[0]).put(encodeLength).put(bytes);
        this.buffers.add(put);
        this.totalLength += length;
    }
}
