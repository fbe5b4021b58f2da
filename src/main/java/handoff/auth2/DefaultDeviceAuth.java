/*
 * Authenticates without contacting the device. startAuthRequest reports success at once, and a
 * reset reports request result 0 once the HandoffComponentInitiator invokes its callback.
 */
package handoff.auth2;

import android.content.Context;

import handoff.HandoffComponentInitiator;

/*
 * 不向设备发起实际认证，直接通知认证成功
 */
public final class DefaultDeviceAuth extends DeviceAuthBase {
    public DefaultDeviceAuth(Context context) {
        super(context);
    }

    @Override
    public final void onReset() {
        new HandoffComponentInitiator(context, 4, () -> notifyRequestResult(0), true);
    }

    @Override
    public final void startAuthRequest(String deviceId) {
        notifyAuthResult(0);
    }
}
