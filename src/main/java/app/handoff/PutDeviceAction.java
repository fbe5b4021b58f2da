package app.handoff;

import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.DeviceProfile;

import app.profile.ProfileUtil;
import async.ClientAgent;
import callback.ProfileConsumer;
import callback.ProfileFunction;
import operation.ProfileOperation;
import util.LogUtils;

/**
 * One profile write used two ways: accept logs the result, and apply returns it as a Boolean.
 */
public final class PutDeviceAction implements ProfileConsumer, ProfileFunction {
    public final DeviceProfile profile;

    @Override
    public final void accept(Object obj) {
        DeviceProfile deviceProfile = this.profile;
        ClientAgent clientAgent = (ClientAgent) obj;
        if (clientAgent == null) {
            boolean logEnabled = LogUtils.hwLogEnabled;
            Log.e("Handoff-ConnectPcManagerNew", "putDeviceInfo profileClient is null");
        } else {
            SinkLogHelper.logStringAndFlag("putDeviceInfo result : ", clientAgent.putDevice(deviceProfile), "Handoff-ConnectPcManagerNew");
        }
    }

    @Override
    public final Object apply(Object obj) {
        DeviceProfile deviceProfile = this.profile;
        ClientAgent clientAgent = (ClientAgent) obj;
        // A null client returns FALSE instead of throwing. A null profile below does the same.
        if (clientAgent == null) {
            boolean logEnabled = LogUtils.hwLogEnabled;
            Log.e("HandoffInteglligentManagerNew", "putDeviceInfo failed, because profileClient is null");
            return Boolean.FALSE;
        }
        // The call is logged before the profile is validated, so rejected calls are logged too.
        ProfileUtil.logCall("putDevice", clientAgent.callerId);
        boolean result;
        if (deviceProfile == null) {
            Log.e("ProfileClient", "putDevice: empty deviceProfile");
            result = false;
        } else {
            // A new operation is obtained for every call, built from the client's current context,
            // connection and callback.
            ProfileOperation operation = clientAgent.operationProvider.getOperation(clientAgent.context, clientAgent.connection, clientAgent.callback);
            // Writes the client's hiVersion into the caller's profile under "hiv" before the put,
            // so the passed profile object is changed.
            deviceProfile.b("hiv", clientAgent.hiVersion);
            result = operation.putDevice(clientAgent.callerId, deviceProfile);
            Log.i("ProfileClient", "putDevice result is " + result);
        }
        return Boolean.valueOf(result);
    }

    public PutDeviceAction(DeviceProfile deviceProfile) {
        this.profile = deviceProfile;
    }
}
