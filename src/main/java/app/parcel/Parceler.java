/*
 * Serializes a Packable by letting it write into a fresh ParcelWriter and then concatenating the
 * buffered fields in order. Subclasses supply the parser for each message type.
 */
package app.parcel;

import app.handoff2.TextHelper;

import java.nio.ByteBuffer;

public abstract class Parceler {
    private static final String TAG = "NBParceler";
    /**
     * 20971520 is 20 × 1024 × 1024 bytes.
     */
    private static final int WRITE_MAX_LENGTH = 20971520;

    public final byte[] serialize(Packable packable) {
        byte[] bytes;
        ParcelWriter parcel = new ParcelWriter();
        parcel.messageType = packable.messageType;
        packable.write(parcel);
        // At or above the limit an empty array is returned instead of throwing, so callers see
        // length 0.
        if (parcel.totalLength >= WRITE_MAX_LENGTH) {
            TextHelper.logWarnBuilderInt(TextHelper.startBuilder("parcelToBytes too large to send: "), parcel.totalLength, TAG);
            bytes = new byte[0];
        } else {
            ByteBuffer buf = ByteBuffer.allocate(parcel.totalLength);
            int size = parcel.buffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer byteBuffer = parcel.buffers.get(i);
                if (byteBuffer != null) {
                    // array() returns each field's whole backing array, which matches its content
                    // because each buffer was allocated to its exact length. Null entries are
                    // skipped.
                    buf.put(byteBuffer.array());
                }
            }
            bytes = buf.array();
        }
        return bytes;
    }

    /**
     * Returns the parser registered for messageType, or null when none is.
     */
    public abstract Packable.Unpacker<?> getParser(int messageType);
}
