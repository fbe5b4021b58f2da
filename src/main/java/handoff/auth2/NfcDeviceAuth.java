/*
 * Starts an NFC handoff check through HandoffDeviceAuthManager.checkAuthentication, and
 * AuthCheckResultHandler turns the answer into this object's auth result. The request carries a
 * token built from the phone and device names together with the peer's Bluetooth MAC; the deviceId
 * argument is not used.
 */
package handoff.auth2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import handoff.HandoffComponentInitiator;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import util.CommUtils;
import util.HandoffSecurity;

/*
 * nfc接力认证
 * 最大超时65s
 */
public final class NfcDeviceAuth extends DeviceAuthBase {
    public String deviceMac;

    public NfcDeviceAuth(Context context, String deviceMac) {
        super(context);
        this.deviceMac = deviceMac;
        this.timeoutMs = 65000L;
    }

    @Override
    public final void onReset() {
        new HandoffComponentInitiator(super.context, 4, () -> notifyRequestResult(0), true);
    }

    @Override
    public final Optional<Bundle> getExtraBundle() {
        Bundle bundle = new Bundle();
        // Only the cancel flag is supplied here; unlike PinDeviceAuth, no pinToken is added.
        bundle.putInt("extraCancelFlag", 1);
        return Optional.of(bundle);
    }

    @Override
    public final void startAuthRequest(String deviceId) {
        HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
        Bundle reqBundle = new Bundle();
        byte[] token = new byte[0];
        try {
            // The two names are joined with no separator, e.g. "A" + "B" gives the bytes of "AB".
            // If encoding fails, the empty token set above is sent.
            token = (HandoffSecurity.phoneName + HandoffSecurity.deviceName).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Handoff-NFCDeviceAuth", "tokenToBytes unsupportedEncodingException");
        }
        reqBundle.putByteArray("token", token);
        reqBundle.putByteArray("btMac", CommUtils.macStringToBytes(deviceMac));
        reqBundle.putInt("authType", 2);
        reqBundle.putInt("REQUEST_NEW", 1);
        // Optional.of(...).orElse(null) simply yields reqBundle.
        authManager.checkAuthentication(Optional.of(reqBundle).orElse(null),
            new AuthCheckResultHandler(this));
    }
}
