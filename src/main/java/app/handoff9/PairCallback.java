/*
 * Receives a pairing result as a device id and pair code.
 */
package app.handoff9;

public interface PairCallback {
    void onPairResult(String deviceId, String pairCode);
}
