package app.callback;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.profile.profile.DeviceProfile;

import handoff.GarnetorSourceManager;
import hichain.HiChainPcAdapter;
import util.LogUtils;

/**
 * Work run once the trust and profile services are up (handed to the component initiator): kind 0
 * forgets the pad whose device profile was deleted, as the source side drops a pad's trust
 * (PhonePadSourceConnect2.deleteCrossTrustShip): its trust entry, then its device record.
 */
public final class ProfileCallback implements Runnable {
    private static final String TAG = "Handoff-Garnetor-SubscribeProfileListener";

    public final DeviceProfile profile;
    public final int kind;

    public ProfileCallback(DeviceProfile profile, int kind) {
        this.profile = profile;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            Log.w(TAG, "unknown profile task " + kind);
            return;
        }
        String deviceId = profile == null ? null : profile.c();
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "deleted pad deviceId is empty");
            return;
        }
        LogUtils.logInfo(TAG, "delete pad device");
        HiChainPcAdapter.getInstance().deleteTrustDevice(deviceId);
        GarnetorSourceManager.InstanceHolder.INSTANCE.deleteDevice(deviceId);
    }
}
