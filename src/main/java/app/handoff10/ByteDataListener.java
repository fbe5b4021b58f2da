/*
 * Callback interface that hands a received block of bytes to onData.
 */
package app.handoff10;

public interface ByteDataListener {
    void onData(byte[] data);
}
