/*
 * Carries one device id, payload and channel code to an adapter's onDataReceived when passed to
 * Optional.ifPresent; accept casts its argument to ServiceBase, so any other object raises
 * ClassCastException.
 */
package app.trigger;

import app.handoff.service.ServiceBase;

import java.util.function.Consumer;

public final class HandoffDataConsumer implements Consumer {
    public final String deviceId;
    public final String payload;
    public final int channelType;

    public HandoffDataConsumer(String deviceId, String payload, int channelType) {
        this.deviceId = deviceId;
        this.payload = payload;
        this.channelType = channelType;
    }

    @Override
    public final void accept(Object obj) {
        String deviceId = this.deviceId;
        String payload = this.payload;
        int channelType = this.channelType;
        ((ServiceBase)obj).onDataReceived(deviceId, payload, channelType);
    }
}
