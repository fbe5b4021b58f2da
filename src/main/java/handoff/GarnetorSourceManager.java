/*
 * Singleton source-side manager that answers two questions: whether an async-account device is
 * trusted, and whether a device type supports async-account Garnetor. The trust check reads bound
 * profiles from the inherited deviceProfileAdapter. It keeps the profiles that pass a kind-0
 * TrustCheckPredicate for the given account, maps each one through PROFILE_CAPABILITIES, and looks
 * for a match with the inherited deviceId. The support check tests a single capability bit against
 * the numeric device type.
 */
package handoff;

import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.handoff11.AppLogger;
import app.intent.ExtractorFunction;
import app.intent.FilterPredicate;
import handoff.deviceprofile.DeviceProfileAdapter;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class GarnetorSourceManager extends HandoffDeviceBase {

    /**
     * Holder idiom: INSTANCE is built the first time this nested class is touched, and JVM class
     * initialisation guarantees only one instance.
     */
    public static final class InstanceHolder {
        public static final GarnetorSourceManager INSTANCE = new GarnetorSourceManager();
    }

    /**
     * The peer's answer to the last wait-for-confirm request: 0 when it confirmed the connection.
     */
    public int confirmResult = -1;

    public final void setConfirmResult(int result) {
        LogUtils.logInfo("Handoff-GarnetorSourceManager", "setConfirmResult: " + result);
        // The value is overwritten on every call and is never reset here, so it keeps the last
        // answer received.
        this.confirmResult = result;
    }

    public final boolean isAsyncAccountDeviceTrusted(String accountId, String deviceType) {
        boolean isAsyncAccountDeviceTrusted = false;
        DeviceProfileAdapter deviceProfileAdapter = this.deviceProfileAdapter;
        if (deviceProfileAdapter == null) {
            Log.e("Handoff-GarnetorSourceManager", "deviceProfileSourceAdapter is null");
            return false;
        }
        // Only this one device type is examined. Any other type, including null, leaves the result
        // false without querying the adapter.
        if ("000051".equals(deviceType)) {
            // A null entry from the stream is filtered out before the predicate runs. A mapped
            // value of null never matches, and a null deviceId can never match either.
            isAsyncAccountDeviceTrusted = this.deviceProfileAdapter.getDevices("011", "DP_BOUND_SRC_ONEHOP_PAD_BUSINESS").stream().filter(FilterPredicate.PROFILE_NON_NULL).filter(new TrustCheckPredicate(this, accountId, 0)).map(ExtractorFunction.PROFILE_CAPABILITIES).anyMatch(profileId -> profileId != null && profileId.equals(this.deviceId));
        }
        SinkLogHelper.logStringAndFlag("isAsyncAccountDeviceTrusted: ", isAsyncAccountDeviceTrusted, "Handoff-GarnetorSourceManager");
        return isAsyncAccountDeviceTrusted;
    }

    public final boolean isSupportAsyncAccountGarnetor(int deviceType) {
        TextHelper.logDebugStringInt("isSupportAsyncAccountGarnetor. deviceType : ", deviceType, "Handoff-GarnetorSourceManager");
        // Capability bit that marks async-account Garnetor support
        boolean isSupportAsync = AppLogger.isFeatureEnabled(0, 33554432L, deviceType);
        SinkLogHelper.logStringAndFlag("isSupportAsyncAccountGarnetor : ", isSupportAsync, "Handoff-GarnetorSourceManager");
        return isSupportAsync;
    }
}
