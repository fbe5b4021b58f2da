/*
 * Authenticates a PC using a pin code and a random value supplied in the pair info, for an NFC or
 * QR code scan. The constructor validates both and keeps the pin and the first 8 characters of the
 * random value. startConnect joins them into a token and submits it with the peer MAC through
 * checkAuthentication, under a 65-second timeout. Results arrive at notifyAuthResult, which runs
 * the NfcAuthCallback registered for the code or sends failure message 5, then calls the base
 * controller.
 */
package handoff.connect;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.device.HandoffUtils;

import app.handoff.dfx.HandoffBdReport;

import app.handoff2.TextHelper;

import app.handoff5.PhoneConnStateMachine;

import handoff.auth2.HandoffDeviceAuthManager;

import handoff.callbacks.CallbackDispatcher;

import handoff5.FenneTraPairInfo;

import util.CommUtils;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

public class NfcScanConnect extends ConnectController {
    /**
     * Both fields stay null when validation fails, and startConnect checks for that before doing
     * anything.
     */
    public String pinCode;
    public String randomPrefix;

    public NfcScanConnect(Context context, FenneTraPairInfo pairInfo, String address) {
        super(context, pairInfo, address);
        // pairInfo is dereferenced directly here, so it must not be null.
        String pinCode2 = pairInfo.pinCode;
        String randomSeed = pairInfo.randomSeed;
        if (pinCode2 == null || randomSeed == null) {
            Log.e("Handoff-NfcScanConnect", "pair info null or pin code null or random null");
        } else if (pinCode2.length() < 6) {
            Log.e("Handoff-NfcScanConnect", "pin code len err");
        } else if (randomSeed.length() < 8) {
            Log.e("Handoff-NfcScanConnect", "random len err");
        } else {
            this.pinCode = pairInfo.pinCode;
            // only the first 8 characters of the random value form the token prefix
            this.randomPrefix = pairInfo.randomSeed.substring(0, 8);
        }
        // Handlers are registered even when validation failed, so later results can still be
        // dispatched.
        authHandlers.put(0, new NfcAuthCallback(this, 0));
        authHandlers.put(1, new NfcAuthCallback(this, 1));
        authHandlers.put(2015, new NfcAuthCallback(this, 2));
        authHandlers.put(2012, new NfcAuthCallback(this, 3));
    }

    @Override
    public final Optional<Bundle> createAuthBundle() {
        // Unlike the nearby flow, this bundle carries only the cancel flag and no device details.
        Bundle bundle = new Bundle();
        bundle.putInt("extraCancelFlag", 1);
        return Optional.of(bundle);
    }

    @Override
    public final void notifyAuthResult(String networkId, int authResult, boolean dialogReject) {
        int unsignedShort = HandoffUtils.toUnsignedShort(authResult);
        TextHelper.logDebugStringInt("notifyDialogChange, authResult:", unsignedShort, "Handoff-NfcScanConnect");
        ConnectController.AuthCallback authCallback = (ConnectController.AuthCallback) authHandlers.get(Integer.valueOf(unsignedShort));
        if (authCallback == null) {
            Log.e("Handoff-NfcScanConnect", "dm auth fail, connect failed");
            PhoneConnStateMachine.getInstance().sendMessage(5);
        } else {
            authCallback.onAuthResult();
        }
        super.notifyAuthResult(networkId, authResult, dialogReject);
    }

    @Override
    public final void startConnect(String networkId, int onlineState) {
        TextHelper.logDebugStringInt("start nfc or QrCode scan dm auth, onlineState: ", onlineState, "Handoff-NfcScanConnect");
        if (this.pinCode == null || this.randomPrefix == null) {
            Log.e("Handoff-NfcScanConnect", "pin code or random invalid, connect failed");
            PhoneConnStateMachine.getInstance().sendMessage(5);
            return;
        }
        if (this.handler != null) {
            this.handler.removeMessages(1);
            // The 65000 ms timeout replaces any pending message 1 and carries networkId as its
            // payload.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(1, networkId), 65000);
        }
        HandoffBdReport.getConnectionEntry().pinSubmitTime = System.currentTimeMillis();
        HandoffDeviceAuthManager instance = HandoffDeviceAuthManager.Holder.INSTANCE;
        Bundle bundle = new Bundle();
        // If UTF-8 encoding fails, the token stays an empty array and the request is still sent.
        byte[] token = new byte[0];
        try {
            // Example: prefix ABCDEFGH and pin 123456 give the 14-byte token ABCDEFGH123456.
            token = (this.randomPrefix + this.pinCode).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Handoff-NfcScanConnect", "tokenToBytes unsupportedEncodingException");
        }
        bundle.putByteArray("token", token);
        bundle.putByteArray("btMac", CommUtils.macStringToBytes(this.address));
        bundle.putInt("authType", 2);
        bundle.putInt("REQUEST_NEW", 1);
        instance.checkAuthentication(bundle, new CallbackDispatcher(this, 16));
        // Message 25 is sent as soon as the request is handed over, without waiting for its
        // result.
        PhoneConnStateMachine.getInstance().sendMessage(25);
    }
}
