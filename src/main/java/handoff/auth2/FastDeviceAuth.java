/*
 * Records deviceTag in the GarnetorSourceManager singleton under "011", then reports
 * authentication success at once; the deviceId argument is not used.
 */
package handoff.auth2;

import android.content.Context;

import handoff.GarnetorSourceManager;

public final class FastDeviceAuth extends DeviceAuthBase {
    public String deviceTag;

    public FastDeviceAuth(Context context, String deviceTag) {
        super(context);
        this.deviceTag = deviceTag;
    }

    @Override
    public final void startAuthRequest(String deviceId) {
        GarnetorSourceManager.InstanceHolder.INSTANCE.setDeviceInfo("011", deviceTag);
        notifyAuthResult(0);
    }
}
