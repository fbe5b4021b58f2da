package callback;

import protocol.CancelResult;

/**
 * Told when the peer cancels a phone-pad connection (PhonePadSinkConnManager.connectListener).
 */
public interface ConnectListener {
    void onConnectCancel(CancelResult result);
}
