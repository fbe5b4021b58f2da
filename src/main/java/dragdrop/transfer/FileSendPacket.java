/*
 * Serialises one file transfer into a flat byte array. The constructor keeps its own copy of the
 * content. toBytes then writes the file id, flags and timestamp, followed by the UTF-16LE file
 * name and the content, each of those two preceded by its byte length, in ByteBuffer's default
 * big-endian order.
 */
package dragdrop.transfer;

import app.handoff2.TextHelper;

import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class FileSendPacket {

    public static final String TAG = TextHelper.appendSimpleName(FileSendPacket.class,
            TextHelper.startBuilder("HANDoff-"));

    public String fileName;
    public int fileId;
    public int flags;
    public long timestamp;
    public byte[] content;

    public FileSendPacket(String fileName, int fileId, int flags, long timestamp, byte[] content) {
        this.fileName = fileName;
        this.fileId = fileId;
        this.flags = flags;
        this.timestamp = timestamp;
        // Stores a copy, so later changes to the caller's array do not reach the packet. A null
        // content throws here.
        this.content = content.clone();
    }

    /**
     * The 24 fixed bytes are four ints and one long (4+4+8+4+4). For example, name "ab" (4 bytes
     * in UTF-16LE) and 10 content bytes give a 38-byte array.
     */
    public final byte[] toBytes() {
        ByteBuffer fileBuffer;
        if (TextUtils.isEmpty(this.fileName)) {
            Log.e(TAG, "send file name param invalid.");
            // An empty or null name yields an empty array instead of an exception, so callers must
            // check the length.
            return new byte[0];
        }
        byte[] fileNameByteArr = this.fileName.getBytes(StandardCharsets.UTF_16LE);
        if (this.content != null) {
            fileBuffer = ByteBuffer.allocate(this.content.length + fileNameByteArr.length + 24);
        } else {
            fileBuffer = ByteBuffer.allocate(fileNameByteArr.length + 24);
        }

        fileBuffer.putInt(this.fileId);
        fileBuffer.putInt(this.flags);
        fileBuffer.putLong(this.timestamp);
        fileBuffer.putInt(fileNameByteArr.length);
        fileBuffer.put(fileNameByteArr);
        // content is a public field and can be set to null after construction, so a missing body
        // is encoded as length 0 with no bytes after it.
        fileBuffer.putInt(this.content != null ? this.content.length : 0);
        if (this.content != null) {
            fileBuffer.put(this.content);
        }
        return fileBuffer.array();
    }
}
