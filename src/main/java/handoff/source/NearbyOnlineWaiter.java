/*
 * Waits for a PIN-verify callback reporting that one particular device is online, then hands
 * control back to the owning connection. The creator supplies the device id, a pending id and a
 * start time. On a matching online report, it logs the wait time, stamps the online timestamp in
 * the connection report, and removes message 1 from the owner's handler. It also clears the device
 * listener's state callback and calls notifyRemoteOnline with the pending id.
 */
package handoff.source;

import android.os.SystemClock;
import android.text.TextUtils;

import app.handoff2.TextHelper;

import handoff.auth2.HandoffDeviceAuthManager;

import util.LogUtils;

import java.util.Objects;

import handoff.auth2.DeviceListenerManager;
import app.handoff.dfx.HandoffBdReport;

public final class NearbyOnlineWaiter implements HandoffDeviceAuthManager.PinVerifyCallback {
    public final String deviceId;
    public final int pendingId;
    /**
     * Must come from SystemClock.elapsedRealtime, because the logged wait time is that clock minus
     * this value.
     */
    public final long startTime;
    public final PhonePadSourceConnect2 owner;

    public NearbyOnlineWaiter(PhonePadSourceConnect2 owner, String deviceId, long startTime, int pendingId) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.startTime = startTime;
        this.pendingId = pendingId;
    }

    @Override // handoff.auth2.HandoffDeviceAuthManager.PinVerifyCallback
    public final void onPinVerifyResult(String deviceId, boolean isOnline) {
        PhonePadSourceConnect2 owner = this.owner;
        Objects.requireNonNull(owner);
        // Offline reports and reports for other devices change nothing, so a later matching report
        // can still complete the wait.
        if (isOnline && TextUtils.equals(this.deviceId, deviceId)) {
            LogUtils.logInfo("Handoff-PhonePadSourceNearbyConnect", TextHelper.startBuilder("wait remote device online, consume time:").append(SystemClock.elapsedRealtime() - this.startTime).toString());
            HandoffBdReport.getConnectionEntry().onlineTimestamp = SystemClock.elapsedRealtime();
            owner.handler.removeMessages(1);
            DeviceListenerManager.InstanceHolder.mInstance.setStateCallback(null);
            owner.notifyRemoteOnline(this.pendingId, deviceId);
        }
    }
}
