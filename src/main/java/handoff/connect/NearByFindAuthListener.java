/*
 * Receives the two callbacks of the nearby-find authentication and turns each device-manager
 * result code into a step of the connect flow. In onAuthResult with state 1, a zero code opens the
 * pin input view through the pin manager and the state machine, and other codes go to the owning
 * NearByFindConnect through notifyAuthResult. With any other state, only a dialog reject is
 * forwarded, and it is sent as -131. onCheckResult handles the later pin check and stamps a time
 * on the shared connection report entry.
 */
package handoff.connect;

import android.util.Log;

import app.device.HandoffUtils;

import app.handoff.dfx.HandoffBdReport;

import app.handoff2.TextHelper;

import app.handoff5.PhoneConnStateMachine;

import handoff.auth2.HandoffDeviceAuthManager;

import util.LogUtils;

public final class NearByFindAuthListener implements HandoffDeviceAuthManager.AuthenticateCallback, HandoffDeviceAuthManager.CheckAuthCallback {
    /**
     * The controller that receives every forwarded result; it is also wrapped in the pin callback
     * handed to the pin manager.
     */
    public final NearByFindConnect owner;

    public NearByFindAuthListener(NearByFindConnect owner) {
        this.owner = owner;
    }

    @Override
    public final void onAuthResult(String networkId, int state, int authResult) {
        NearByFindConnect nearByFindConnect = this.owner;
        if (state == 1) {
            // The case is chosen on the HandoffUtils.toUnsignedShort form of the code, but the
            // failure branches forward the raw authResult.
            switch (HandoffUtils.toUnsignedShort(authResult)) {
                case 0:
                    LogUtils.logInfo("Handoff-NearByFindConnect", "authenticateDevice before success, start show pin input view");
                    HandoffBdReport.getConnectionEntry().pinShowTime = System.currentTimeMillis();
                    NearByFindPinCallback nearByFindPinCallback = new NearByFindPinCallback(nearByFindConnect);
                    NearByFindPinConnManager instance = NearByFindPinConnManager.SingletonHolder.INSTANCE;
                    LogUtils.logInfo("Handoff-NearByFindPinConnManager", "startPinInputView");
                    // The pin manager holds a single callback field, so opening a new pin view
                    // replaces whatever owner was stored before.
                    instance.callback = nearByFindPinCallback;
                    PhoneConnStateMachine.getInstance().sendMessage(20);
                    // the pin input view times out after two minutes
                    if (instance.handler != null) {
                        // Any pending message 2 is removed first, so a repeated pin view restarts
                        // the window instead of leaving an older timeout to fire early.
                        instance.handler.removeMessages(2);
                        instance.handler.sendEmptyMessageDelayed(2, 120000);
                        break;
                    }
                    break;
                case 2012:
                    Log.w("Handoff-NearByFindConnect", "authenticateDevice before fail, auth timeout");
                    // Timeout, peer cancel and background cases pass dialogReject true, while the
                    // unknown default below passes false.
                    nearByFindConnect.notifyAuthResult(networkId, authResult, true);
                    break;
                case 2015:
                    Log.w("Handoff-NearByFindConnect", "authenticateDevice before fail, peer user cancel");
                    nearByFindConnect.notifyAuthResult(networkId, authResult, true);
                    break;
                case 2035:
                    LogUtils.logInfo("Handoff-NearByFindConnect", "device is trusted each other, no need verify again");
                    // Mutual trust is reported as plain code 0, so the owner dispatches it like
                    // any success and no pin view is shown.
                    nearByFindConnect.notifyAuthResult(networkId, 0, false);
                    break;
                case 2045:
                    Log.w("Handoff-NearByFindConnect", "authenticateDevice before fail, verify dialog enter background");
                    nearByFindConnect.notifyAuthResult(networkId, authResult, true);
                    break;
                default:
                    Log.e("Handoff-NearByFindConnect", TextHelper.concatStringInt("authenticateDevice before, unknown auth result:", authResult));
                    nearByFindConnect.notifyAuthResult(networkId, authResult, false);
                    break;
            }
            // This time is stamped after every state-1 result, including the zero case where the
            // pin still has to be entered.
            HandoffBdReport.getConnectionEntry().authResultTime = System.currentTimeMillis();
        } else if (HandoffUtils.toUnsignedShort(authResult) == 2010) {
            Log.w("Handoff-NearByFindConnect", "authenticateDevice after, pin show dialog reject");
            HandoffBdReport.getConnectionEntry().pinEndTime = System.currentTimeMillis();
            nearByFindConnect.notifyAuthResult(networkId, -131, true);
        } else {
            // Other late results are only logged, and nothing reaches the owner.
            Log.w("Handoff-NearByFindConnect", TextHelper.concatStringInt("authenticateDevice after, unknown auth result:", authResult));
        }
    }

    @Override
    public final void onCheckResult(String networkId, int result) {
        NearByFindConnect nearByFindConnect = this.owner;
        int unsignedShort = HandoffUtils.toUnsignedShort(result);
        if (unsignedShort == 0) {
            LogUtils.logInfo("Handoff-NearByFindConnect", "checkAuthentication success");
            // The pin timeout is cancelled on success, so the delayed message 2 can't fire after
            // authentication has finished.
            NearByFindPinConnManager.SingletonHolder.INSTANCE.removeTimeout();
            nearByFindConnect.notifyAuthResult(networkId, 0, false);
        } else if (unsignedShort == 2037) {
            Log.w("Handoff-NearByFindConnect", "checkAuthentication pin error over limited");
            NearByFindPinConnManager.SingletonHolder.INSTANCE.removeTimeout();
            nearByFindConnect.notifyAuthResult(networkId, 2037, true);
        } else if (unsignedShort != 2038) {
            Log.e("Handoff-NearByFindConnect", TextHelper.concatStringInt("checkAuthentication unknown result:", result));
            nearByFindConnect.notifyAuthResult(networkId, result, false);
        } else {
            Log.w("Handoff-NearByFindConnect", "checkAuthentication pin input err");
            LogUtils.logInfo("Handoff-NearByFindPinConnManager", "showPinVerifyFailOnce");
            PhoneConnStateMachine.getInstance().sendMessage(24);
        }
        // This time is stamped for every check result, including each wrong-pin retry.
        HandoffBdReport.getConnectionEntry().checkResultTime = System.currentTimeMillis();
    }
}
