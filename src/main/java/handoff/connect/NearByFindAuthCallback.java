/*
 * Turns one nearby-find auth outcome, fixed when the object is built, into a message for the
 * PhoneConnStateMachine singleton. NearByFindConnect creates one object per result code and
 * fetches it from authHandlers when a result arrives. resultCode is therefore a case index below,
 * not the raw auth result.
 */
package handoff.connect;

import android.util.Log;

import app.handoff5.PhoneConnStateMachine;

import util.LogUtils;

public final class NearByFindAuthCallback implements ConnectController.AuthCallback {
    public final int resultCode;
    public final NearByFindConnect owner;

    public NearByFindAuthCallback(NearByFindConnect owner, int resultCode) {
        this.resultCode = resultCode;
        this.owner = owner;
    }

    @Override
    public final void onAuthResult() {
        // Cases follow the codes NearByFindConnect registers. 0 (success) sends 2, 1 (generic
        // failure) sends 5, 2 (peer cancel) sends 26, 3 (confirm timeout) sends 27, 4 (pin
        // timeout) sends 21, and 5 (pin cancel) sends 23.
        switch (this.resultCode) {
            case 0:
                {
                    LogUtils.logInfo("Handoff-NearByFindConnect", "dm auth success, continue connecting");
                    PhoneConnStateMachine.getInstance().sendMessage(2);
                    break;
                }
            case 1:
                {
                    Log.e("Handoff-NearByFindConnect", "dm auth fail, connect failed");
                    PhoneConnStateMachine.getInstance().sendMessage(5);
                    break;
                }
            case 2:
                {
                    Log.w("Handoff-NearByFindConnect", "dm auth fail, peer user cancel connect");
                    PhoneConnStateMachine.getInstance().sendMessage(26);
                    break;
                }
            case 3:
                {
                    Log.w("Handoff-NearByFindConnect", "dm auth fail, user confirm timeout");
                    PhoneConnStateMachine.getInstance().sendMessage(27);
                    break;
                }
            case 4:
                {
                    Log.w("Handoff-NearByFindConnect", "dm auth fail, pin input timeout into connect failed");
                    PhoneConnStateMachine.getInstance().sendMessage(21);
                    break;
                }
            case 5:
                {
                    Log.w("Handoff-NearByFindConnect", "dm auth fail, user cancel pin input, connect failed");
                    PhoneConnStateMachine.getInstance().sendMessage(23);
                    break;
                }
            // Among the registered codes, only 6, registered for result 2037, lands here, which
            // sends the pin-over-limit message 22.
            default:
                {
                    Log.w("Handoff-NearByFindConnect", "dm auth fail, pin over limit err, connect failed");
                    PhoneConnStateMachine.getInstance().sendMessage(22);
                    break;
                }
        }
    }
}
