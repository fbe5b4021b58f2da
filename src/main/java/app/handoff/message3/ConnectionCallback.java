/*
 * One holder of three untyped values and a kind code that serves as two callbacks. As a preemption
 * callback it reads the values as advertising bytes, device name and peer device id, and starts
 * BLE advertising. As a profile function it reads them as a device-type list, a service-type list
 * and a Bundle, and queries devices from the ClientAgent passed in. The constructor arguments must
 * match the use, or the casts throw ClassCastException.
 */
package app.handoff.message3;

import android.os.Bundle;
import android.util.Log;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import java.util.ArrayList;
import java.util.List;

import async.ClientAgent;
import callback.ProfileFunction;

public final class ConnectionCallback implements ProfileFunction, ConflictControlManager.PreemptionCallback {
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Only apply reads kind, and both of its branches do the same query, so every value gives the
     * same result.
     */
    public final int kind;

    @Override
    public void onPreemptionResult(ConflictControlManager.PreemptionResult PreemptionResult) {
        byte[] bBytes = (byte[]) first;
        String sDeviceName = (String) second;
        String strPeerDid = (String) third;
        HandoffSinkConnManager.getInstance().startBleAdvertising(bBytes, sDeviceName, strPeerDid);
    }

    @Override
    public Object apply(Object input) {
        switch (kind) {
            case 0: {
                List deviceTypes = (List) first;
                List serviceTypes = (List) second;
                Bundle bundle = (Bundle) third;
                ClientAgent client = (ClientAgent) input;
                List result;
                        // A missing client gives an empty list instead of null, so callers can
                        // iterate the result without a null check.
                        if (client == null) {
                            Log.e("HandoffInteglligentManagerNew", "getDevicesByTypeEx failed, because profileClient is null");
                            result = new ArrayList();
                        } else {
                            result = client.getDevicesByTypeEx(deviceTypes, serviceTypes, bundle);
                        }
                return result;
            }
            default: {
                List deviceTypes = (List) first;
                List serviceTypes = (List) second;
                Bundle bundle = (Bundle) third;
                ClientAgent client = (ClientAgent) input;
                List result;
                if (client == null) {
                    Log.e("HandoffInteglligentManagerNew", "getDevicesByTypeEx failed, because profileClient is null");
                    result = new ArrayList();
                } else {
                    result = client.getDevicesByTypeEx(deviceTypes, serviceTypes, bundle);
                }
                return result;
            }
        }
    }

    public ConnectionCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
