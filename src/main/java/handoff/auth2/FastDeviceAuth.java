package handoff.auth2;

import android.content.Context;

import handoff.PcfLongLinkManager;

public final class FastDeviceAuth extends DeviceAuthBase {
    public String deviceTag;

    public FastDeviceAuth(Context context, String deviceTag) {
        super(context);
        this.deviceTag = deviceTag;
    }

    @Override
    public final void startAuthRequest(String deviceId) {
        // Sends "011" over the long link and reports success at once without waiting for a reply.
        PcfLongLinkManager.Holder.INSTANCE.notifyDevice("011", deviceTag);
        notifyAuthResult(0);
    }
}
