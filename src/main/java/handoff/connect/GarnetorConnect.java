/*
 * Connects an already-paired device without any pin or dialog step. It first checks the pair info.
 * When the reported online state isn't 1, it announces the device to the nearby device manager. It
 * then reports success (code 0, no dialog reject) to the base controller.
 */
package handoff.connect;

import android.content.Context;
import android.util.Log;

import app.handoff.message2.NearbyDeviceManager;

import app.handoff2.TextHelper;

import store.BaseStore;

import handoff5.FenneTraPairInfo;

import util.CommUtils;

import util.LogUtils;

public class GarnetorConnect extends ConnectController {
    
    public GarnetorConnect(Context context, FenneTraPairInfo pairInfo, String address) {
        super(context, pairInfo, address);
    }
    
    @Override
    public final void startConnect(String networkId, int onlineState) {
        // Without a device id hash no device record can be built, so neither the online notice nor
        // the auth result is sent.
        if (pairInfo == null || pairInfo.devIdHash == null) {
            Log.e("Handoff-GarnetorConnect", "pair info null or udid null");
            return;
        }
        // State 1 skips the announcement. Any other value builds a record from the id hash, the
        // device name and the peer address.
        if (onlineState != 1) {
            BaseStore stream = new BaseStore(3, null);
            stream.udid = pairInfo.devIdHash;
            stream.deviceName = pairInfo.deviceName;
            stream.targetDeviceId = address;
            LogUtils.logInfo("Handoff-GarnetorConnect", TextHelper.startBuilder("trigger device online, deviceID: ").append(CommUtils.getMaskUdid(pairInfo.devIdHash)).append(" ,onlineState: ").append(onlineState).toString());
            NearbyDeviceManager nearbyDeviceManager = NearbyDeviceManager.getInstance();
            nearbyDeviceManager.notifyDeviceOnline(stream);
        }
        notifyAuthResult(networkId, 0, false);
    }
}
