/*
 * Single-method callback that receives a block of raw bytes.
 */
package handoff.security;

public interface DataListener {
    void onData(byte[] data);
}
