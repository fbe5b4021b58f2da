/*
 * Receives PIN-input events for one PinDeviceAuth. An entered code is sent with the stored
 * pinToken to checkAuthentication, whose answer returns to PinAuthResultHandler.onCheckResult.
 * Dismissal and cancellation end the auth with results 2 and 4.
 */
package handoff.auth2;

import android.os.Bundle;
import android.util.Log;

import handoff.pin.PinConnManager;

import java.util.Optional;

/*
 * 获得token后输入pin码键值回调
 */
public final class PinTokenCallback implements PinConnManager.PinInputListener {
    public final PinDeviceAuth pinDeviceAuth;

    public PinTokenCallback(PinDeviceAuth pinDeviceAuth) {
        this.pinDeviceAuth = pinDeviceAuth;
    }

    @Override
    public final void onCodeEntered(String pinCode) {
        int pinValue;
        try {
            // Text that is not a decimal int, or lies outside the int range, is sent as 0; leading
            // zeros are lost, e.g. "0042" is sent as 42.
            pinValue = Integer.parseInt(pinCode);
        } catch (NumberFormatException e) {
            Log.e("Handoff-PinDeviceAuth", "getPinValue exception");
            pinValue = 0;
        }
        int pinToken = pinDeviceAuth.pinToken;
        Bundle bundle = new Bundle();
        bundle.putInt("pinToken", pinToken);
        bundle.putInt("pinCode", pinValue);
        bundle.putInt("authType", 1);
        bundle.putInt("REQUEST_NEW", 1);
        Bundle reqBundle = Optional.of(bundle).orElse(null);
        HandoffDeviceAuthManager.Holder.INSTANCE.checkAuthentication(reqBundle,
            new PinAuthResultHandler(pinDeviceAuth));
    }

    @Override
    public final void onDismissed() {
        // The bundle is dispatched before the result is reported; onCancelled keeps the same
        // order.
        pinDeviceAuth.dispatchBundle();
        pinDeviceAuth.notifyAuthResult(2);
    }

    @Override
    public final void onCancelled() {
        pinDeviceAuth.dispatchBundle();
        pinDeviceAuth.notifyAuthResult(4);
    }
}
