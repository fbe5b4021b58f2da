/*
 * Maps one NFC or QR-code scan auth outcome, fixed at construction, to a PhoneConnStateMachine
 * message. NfcScanConnect registers cases 0 to 3 for results 0, 1, 2015 and 2012, and looks them
 * up when a result arrives.
 */
package handoff.connect;

import android.util.Log;

import app.handoff5.PhoneConnStateMachine;

import util.LogUtils;

public final class NfcAuthCallback implements ConnectController.AuthCallback {
    public final int resultCode;
    public final NfcScanConnect owner;

    public NfcAuthCallback(NfcScanConnect owner, int resultCode) {
        this.resultCode = resultCode;
        this.owner = owner;
    }

    @Override
    public final void onAuthResult() {
        switch (this.resultCode) {
            case 0:
                {
                    LogUtils.logInfo("Handoff-NfcScanConnect", "dm auth success, continue connecting");
                    PhoneConnStateMachine.getInstance().sendMessage(28);
                    break;
                }
            case 1:
                {
                    Log.e("Handoff-NfcScanConnect", "dm auth fail, connect failed");
                    PhoneConnStateMachine.getInstance().sendMessage(5);
                    break;
                }
            case 2:
                {
                    Log.w("Handoff-NfcScanConnect", "dm auth fail, peer user cancel connect");
                    PhoneConnStateMachine.getInstance().sendMessage(26);
                    break;
                }
            // Among the registered codes, only 3, registered for result 2012, reaches here, which
            // sends the confirm-timeout message 27.
            default:
                {
                    Log.w("Handoff-NfcScanConnect", "dm auth fail, user confirm timeout");
                    PhoneConnStateMachine.getInstance().sendMessage(27);
                    break;
                }
        }
    }
}
