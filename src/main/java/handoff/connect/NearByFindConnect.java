/*
 * Drives device-manager authentication for a PC found nearby, whose address is used as a BR
 * connection. startConnect arms a three-minute timeout, builds a device bundle and calls
 * authenticateDevice with a NearByFindAuthListener. It keeps the returned value as pinToken, which
 * createAuthBundle later adds to the same device bundle. Results come back through
 * notifyAuthResult, which picks a NearByFindAuthCallback from authHandlers by code, or sends
 * failure message 5 when no callback matches, then passes the result to the base controller.
 */
package handoff.connect;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.device.HandoffUtils;

import app.handoff.dfx.HandoffBdReport;

import app.handoff2.TextHelper;

import app.handoff5.PhoneConnStateMachine;

import com.huawei.pcassistant.R;
import com.huawei.systemserver.dmaccessservice.common.ConnectAddr;
import com.huawei.systemserver.dmaccessservice.common.DeviceInfo;
import com.huawei.systemserver.dmaccessservice.common.DeviceType;

import handoff.auth2.HandoffDeviceAuthManager;

import handoff5.FenneTraPairInfo;

import util.LogUtils;

import java.util.ArrayList;
import java.util.Optional;

public final class NearByFindConnect extends ConnectController {
    /**
     * Holds the value authenticateDevice returned. It stays 0 until startConnect runs, and
     * createAuthBundle sends whatever value it holds.
     */
    public int pinToken = 0;

    public NearByFindConnect(Context context, FenneTraPairInfo pairInfo, String address) {
        super(context, pairInfo, address);
        // Keys are looked up with the unsigned form of the result code, and the second argument
        // selects the callback's behaviour.
        authHandlers.put(0, new NearByFindAuthCallback(this, 0));
        authHandlers.put(1, new NearByFindAuthCallback(this, 1));
        authHandlers.put(2015, new NearByFindAuthCallback(this, 2));
        authHandlers.put(2012, new NearByFindAuthCallback(this, 3));
        authHandlers.put(-130, new NearByFindAuthCallback(this, 4));
        authHandlers.put(-131, new NearByFindAuthCallback(this, 5));
        authHandlers.put(2037, new NearByFindAuthCallback(this, 6));
    }

    /**
     * Cancels the pending authentication through the base controller and records when the pin
     * phase ended.
     */
    public static void notifyCancelPin(NearByFindConnect nearByFindConnect) {
        LogUtils.logInfo("Handoff-NearByFindConnect", "notifyDeviceManagerCancelPin, unAuthenticateDevice");
        nearByFindConnect.cancelAuth();
        HandoffBdReport.getConnectionEntry().pinEndTime = System.currentTimeMillis();
    }

    @Override
    public final Optional<Bundle> createAuthBundle() {
        // A missing pair info or context gives no bundle, so no extras are added and an empty
        // Optional is returned.
        Bundle deviceBundle = buildDeviceBundle().orElse(null);
        if (deviceBundle != null) {
            deviceBundle.putInt("pinToken", this.pinToken);
            deviceBundle.putInt("extraCancelFlag", 1);
            deviceBundle.putInt("REQUEST_NEW", 1);
        }
        return Optional.ofNullable(deviceBundle);
    }

    @Override
    public final void notifyAuthResult(String networkId, int authResult, boolean dialogReject) {
        int unsignedShort = HandoffUtils.toUnsignedShort(authResult);
        TextHelper.logDebugStringInt("notifyDialogChange, authResult:", unsignedShort, "Handoff-NearByFindConnect");
        // Example: code 2037 after the pin limit is exceeded selects the callback registered with
        // index 6.
        ConnectController.AuthCallback authCallback = (ConnectController.AuthCallback) authHandlers.get(Integer.valueOf(unsignedShort));
        if (authCallback == null) {
            Log.e("Handoff-NearByFindConnect", "dm auth fail, connect failed");
            // Even when no callback is registered, the base notification below still runs after
            // failure message 5.
            PhoneConnStateMachine.getInstance().sendMessage(5);
        } else {
            authCallback.onAuthResult();
        }
        super.notifyAuthResult(networkId, authResult, dialogReject);
    }

    @Override
    public final void startConnect(String networkId, int onlineState) {
        TextHelper.logDebugStringInt("start nearby find dm auth, start authenticateDevice. onlineState: ", onlineState, "Handoff-NearByFindConnect");
        // Any earlier timeout is removed before a new one is queued. This leaves a single 180000
        // ms (three-minute) message 1 pending, carrying networkId.
        if (this.handler != null) {
            this.handler.removeMessages(1);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(1, networkId), 180000);
        }
        Bundle deviceBundle = buildDeviceBundle().orElse(null);
        // The report start time is stamped just before the request is issued.
        HandoffBdReport.getConnectionEntry().authStartTime = System.currentTimeMillis();
        HandoffDeviceAuthManager instance = HandoffDeviceAuthManager.Holder.INSTANCE;
        int authenticateDevice = instance.authenticateDevice(deviceBundle, new NearByFindAuthListener(this));
        TextHelper.logDebugStringInt("authenticateDevice, wait for PC confirm, result: ", authenticateDevice, "Handoff-NearByFindConnect");
        // the result is kept as the pin token for later pin checks
        this.pinToken = authenticateDevice;
        // Message 25 is sent right after the request, whatever value authenticateDevice returned.
        PhoneConnStateMachine.getInstance().sendMessage(25);
    }

    /**
     * Describes the peer as a laptop reachable at the stored address over a BR connection, with
     * its id hash and name, and adds request flags. It returns empty when the pair info or context
     * is missing.
     */
    public final Optional<Bundle> buildDeviceBundle() {
        if (this.pairInfo == null || this.context == null) {
            Log.e("Handoff-NearByFindConnect", "mPairInfo is null");
            return Optional.empty();
        }
        String devIdHash = this.pairInfo.devIdHash;
        ConnectAddr connectAddr = new ConnectAddr();
        connectAddr.setAddress(this.address);
        connectAddr.setConnectType(ConnectAddr.ConnectType.BR);
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(connectAddr);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.putConnectAddrs(arrayList);
        deviceInfo.putDevIdHash(devIdHash);
        deviceInfo.putDeviceName(this.pairInfo.deviceName);
        deviceInfo.putDeviceType(DeviceType.LAPTOP);
        Bundle bundle = new Bundle();
        bundle.putParcelable("deviceInfo", deviceInfo);
        bundle.putString("targetPkgName", "com.huawei.pcmanager");
        bundle.putInt("authType", 1);
        bundle.putInt("REQUEST_NEW", 1);
        bundle.putInt("business", 1);
        bundle.putString("appName", "com.huawei.pcassistant");
        // The description text comes from app resources, which is why a non-null context is
        // required above.
        bundle.putString("appDescription", this.context.getString(R.string.device_multi_screen));
        bundle.putInt("negotiateAuthDevice", 1);
        return Optional.of(bundle);
    }
}
