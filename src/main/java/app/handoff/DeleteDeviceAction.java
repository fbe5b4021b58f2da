/*
 * Wraps a device id so that a profile-client deletion can run either as a consumer that only logs
 * the outcome or as a function that returns it as a Boolean. Both entry points receive the client
 * as an untyped object and cast it. Each logs and stops when the client is null. Only the function
 * path also validates the id before calling deleteDevice.
 */
package app.handoff;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.profile.ProfileUtil;
import async.ClientAgent;
import callback.ProfileConsumer;
import callback.ProfileFunction;

public final class DeleteDeviceAction implements ProfileConsumer, ProfileFunction {
    /**
     * Set once by the constructor and read by both entry points. Neither path changes it.
     */
    public final String deviceId;

    @Override
    public final void accept(Object obj) {
        String deviceId = this.deviceId;
        ClientAgent clientAgent = (ClientAgent) obj;
        if (clientAgent == null) {
            Log.e("Handoff-ConnectPcManagerNew", "deleteDevice profileClient is null");
        } else {
            // No id check happens on this path, so a null or empty id goes straight to
            // deleteDevice.
            SinkLogHelper.logStringAndFlag("deleteDevice result : ", clientAgent.deleteDevice(deviceId), "Handoff-ConnectPcManagerNew");
        }
    }

    @Override
    public final Object apply(Object obj) {
        String deviceId = this.deviceId;
        ClientAgent clientAgent = (ClientAgent) obj;
        if (clientAgent == null) {
            Log.e("HandoffInteglligentManagerNew", "deleteDevice failed, because profileClient is null");
            return Boolean.FALSE;
        }
        ProfileUtil.logCall("deleteDevice", clientAgent.packageName);
        boolean result;
        // TextUtils.isEmpty rejects both null and "" ids. In those cases the result is false and
        // deleteDevice is never called.
        if (TextUtils.isEmpty(deviceId)) {
            Log.e("ProfileClient", "deleteDevice: empty devId");
            result = false;
        } else {
            result = clientAgent.deleteDevice(deviceId);
            Log.i("ProfileClient", "deleteDevice result is " + result);
        }
        return Boolean.valueOf(result);
    }

    public DeleteDeviceAction(String deviceId) {
        this.deviceId = deviceId;
    }
}
