/*
 * Decides whether a connecting device gets a profile connection, based on its trust state, and
 * clears pairing data on unpair. addDevice records the device and then branches on trust. Trusted
 * devices connect. Trust state 2 adds the device to the pad trust group, connects and syncs.
 * Anything else may drop the stored pairing key. Account trust is computed from device profiles
 * and stored as 1 or 0 by updateTrustState. ManagerHolder's instance is the one whose uuid
 * ConnectCallback checks.
 */
package handoff.garnetor;

import handoff.HandoffDeviceBase;
import handoff.TrustCheckPredicate;

import android.util.Log;

import app.handoff17.HandoffSinkAdapter;

import app.intent.FilterPredicate;
import app.intent.ValueMatchPredicate;

import app.onehop2.ContinuityManager;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.deviceprofile.DeviceProfileAdapter;

import handoff.security.HiChainManager;

import handoff.trustcircle.TrustCirclePadAdapter;

import util.LogUtils;

public final class GarnetorSinkManager extends HandoffDeviceBase {
    public final void addDevice(String deviceType, String deviceId, String udid) {
        // Returning here happens before setDeviceInfo, so the stored device info stays unchanged
        // during business continuity.
        if (ContinuityManager.getInstance().businessContinue) {
            Log.w("Handoff-GarnetorSinkManager", "isBusinessContinue, no need to add");
            return;
        }
        setDeviceInfo(deviceType, deviceId);
        if (isTrusted()) {
            ensureProfileConnected();
        } else if (getTrustState() == 2) {
            HiChainManager hiChainManager = HandoffSinkAdapter.getInstance().hiChainManager;
            if (hiChainManager == null) {
                Log.e("Handoff-HiChainSinkAdapter", "mHichainManager is null");
            } else {
                hiChainManager.addTrustedDevice(deviceId, udid, "PAD_HICHAIN_GROUP");
            }
            ensureProfileConnected();
            syncTrustDevice();
        } else {
            // The pairing key is dropped only when the device is not authenticated and
            // pairedTrustState is not 2. The field is then nulled, so a repeat call finds nothing
            // to remove.
            if (!TrustCirclePadAdapter.getInstance().isAuthDevice() && pairedTrustState != 2) {
                HandoffSinkAdapter sinkAdapter = HandoffSinkAdapter.getInstance();
                LogUtils.logInfo("Handoff-HiChainSinkAdapter", "deleteAuthInfo");
                byte[] authInfo = sinkAdapter.pairKey;
                if (authInfo != null) {
                    sinkAdapter.removeAuthData(authInfo.clone());
                    sinkAdapter.pairKey = null;
                }
            }
            Log.w("Handoff-GarnetorSinkManager", "no need to add profile device");
        }
    }

    public final void unpairDevice() {
        HandoffSinkAdapter sinkAdapter = HandoffSinkAdapter.getInstance();
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "unPairDevice...");
        // Only the shared adapter's MAC, session key and pair key are cleared. The trust state set
        // here is untouched.
        sinkAdapter.macAddress = null;
        sinkAdapter.sessionKey = null;
        sinkAdapter.pairKey = null;
    }

    public final boolean isAccountDeviceTrusted(String deviceType, String deviceId, String udid) {
        String boundSourceType = DeviceProfileAdapter.toBoundSourceType(deviceType);
        // Devices of the given type and bound source type are filtered to non-null profiles
        // matching deviceId. anyMatch then runs the udid trust check, so an empty list yields
        // false.
        boolean trusted = deviceProfileAdapter.getDevices(deviceType, boundSourceType).stream().filter(FilterPredicate.PROFILE_NON_NULL_ALT).filter(new ValueMatchPredicate(deviceId, 3)).anyMatch(new TrustCheckPredicate(this, udid, 1));
        SinkLogHelper.logStringAndFlag("isAsyncAccountDeviceTrusted : ", trusted, "Handoff-GarnetorSinkManager");
        return trusted;
    }

    /**
     * Only a profile that names its device is looked up for trust.
     */
    public final boolean matchesProfile(String profileDeviceId) {
        return profileDeviceId != null && !profileDeviceId.isEmpty();
    }

    public final void setDeviceId(String deviceId) {
        this.brMac = deviceId;
    }

    public final void updateTrustState(String deviceType, String deviceId, String udid) {
        // A null deviceProfileAdapter stores 0 without any profile query. Otherwise trusted gives
        // 1 and untrusted gives 0.
        setTrustState(deviceProfileAdapter != null ? isAccountDeviceTrusted(deviceType, deviceId, udid) ? 1 : 0 : 0);
    }

    /**
     * Holder idiom: one lazily created shared instance.
     */
    public static final class ManagerHolder {
        public static final GarnetorSinkManager instance = new GarnetorSinkManager();
    }
}
