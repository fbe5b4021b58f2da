/*
 * Pairs a field type with its raw bytes, keeping the array as passed.
 */
package app.parcel;

public final class ParcelChunk {
    public byte[] data;
    public int type;

    public ParcelChunk(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
