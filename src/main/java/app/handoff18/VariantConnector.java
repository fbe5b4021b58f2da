/*
 * A nearby sink connector whose auth method is fixed at construction: variant 1 uses PIN auth, and
 * any other value uses NFC auth bound to the session key. Device-manager auth results always go to
 * the shared handler.
 */
package app.handoff18;

import android.content.Context;

import handoff.auth2.NfcDeviceAuth;
import handoff.auth2.PinDeviceAuth;

import app.handoff.message.FiveFieldMessage;

public final class VariantConnector extends PhonePadSinkNearbyConnect {
    public final int variant;

    public VariantConnector(Context context, String sessionKey, int variant) {
        super(context, sessionKey);
        this.variant = variant;
        if (variant == 1) {
            this.authBase = new PinDeviceAuth(this.context, null);
        } else {
            this.authBase = new NfcDeviceAuth(this.context, sessionKey);
        }
    }

    @Override
    public final void onDeviceManagerAuthResult(FiveFieldMessage message) {
        switch (variant) {
            case 0:
                handleDeviceManagerAuthResult(message); return;
            default:
                handleDeviceManagerAuthResult(message); return;
        }
    }
}
