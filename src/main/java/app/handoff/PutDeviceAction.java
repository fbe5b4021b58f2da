/*
 * Carries a device profile so that a profile-client write can run either as a consumer that only
 * logs the result or as a function that returns it as a Boolean. Each entry point casts its
 * argument to the client and logs and returns early when that client is null. The function path
 * also refuses a null profile and yields false without contacting the client.
 */
package app.handoff;

import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.DeviceProfile;

import app.profile.ProfileUtil;
import async.ClientAgent;
import callback.ProfileConsumer;
import callback.ProfileFunction;

public final class PutDeviceAction implements ProfileConsumer, ProfileFunction {
    /**
     * Set once in the constructor and passed unchanged to putDevice on either path.
     */
    public final DeviceProfile profile;

    @Override
    public final void accept(Object obj) {
        DeviceProfile deviceProfile = this.profile;
        ClientAgent clientAgent = (ClientAgent) obj;
        if (clientAgent == null) {
            Log.e("Handoff-ConnectPcManagerNew", "putDeviceInfo profileClient is null");
        } else {
            SinkLogHelper.logStringAndFlag("putDeviceInfo result : ", clientAgent.putDevice(deviceProfile), "Handoff-ConnectPcManagerNew");
        }
    }

    @Override
    public final Object apply(Object obj) {
        DeviceProfile deviceProfile = this.profile;
        ClientAgent clientAgent = (ClientAgent) obj;
        if (clientAgent == null) {
            Log.e("HandoffInteglligentManagerNew", "putDeviceInfo failed, because profileClient is null");
            // The function returns an Object, so a missing client is reported as a boxed false,
            // the same value a failed write produces.
            return Boolean.FALSE;
        }
        ProfileUtil.logCall("putDevice", clientAgent.packageName);
        boolean result;
        // A null profile is logged and turned into false, so putDevice is only reached with a
        // non-null profile.
        if (deviceProfile == null) {
            Log.e("ProfileClient", "putDevice: empty deviceProfile");
            result = false;
        } else {
            // The profile client performs the write itself.
            result = clientAgent.putDevice(deviceProfile);
            Log.i("ProfileClient", "putDevice result is " + result);
        }
        return Boolean.valueOf(result);
    }

    public PutDeviceAction(DeviceProfile deviceProfile) {
        this.profile = deviceProfile;
    }
}
