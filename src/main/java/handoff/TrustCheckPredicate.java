/*
 * Single Predicate class that runs one of three trust checks, chosen by kind; target and value
 * supply the manager and the string that check needs. Kind 0 tests a device profile's map entries
 * against an account id. Kind 1 checks a peer profile against the sink manager and then asks the
 * sink adapter's trust manager about the udid. Any other kind reads a group's trust extension info
 * and treats a nonzero trustCycle as trusted. Every branch casts target and the tested object, so
 * pairing a kind with the wrong types throws ClassCastException.
 */
package handoff;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.DeviceProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import app.handoff.message3.HiChainGroupManager;
import app.handoff17.HandoffSinkAdapter;
import app.intent.FilterPredicate;
import app.intent.ValueMatchPredicate;
import handoff.garnetor.GarnetorSinkManager;
import handoff.security.HiChainManager;
import app.handoff2.TextHelper;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrustCheckPredicate implements Predicate {
    // Selects which of the three checks test() performs
    public final int kind;
    /**
     * The manager for the chosen kind, cast per branch to GarnetorSourceManager,
     * GarnetorSinkManager or HiChainGroupManager.
     */
    public final Object target;
    /**
     * Account id for kind 0, udid for kind 1, device id for every other kind.
     */
    public final String value;

    @Override
    public final boolean test(Object obj) {
        boolean trusted;
        switch (this.kind) {
            case 0:
                GarnetorSourceManager garnetorSourceManager = (GarnetorSourceManager) this.target;
                String accountId = this.value;
                DeviceProfile deviceProfile = (DeviceProfile) obj;
                Objects.requireNonNull(garnetorSourceManager);
                // A null map is replaced by an empty one, so a profile without entries simply
                // yields false instead of throwing.
                Map entries = deviceProfile.d;
                return (entries == null ? new HashMap<>() : entries).entrySet().stream().filter(FilterPredicate.ENTRY_NON_NULL).anyMatch(new ValueMatchPredicate(accountId, 2));
            case 1:
                GarnetorSinkManager garnetorSinkManager = (GarnetorSinkManager) this.target;
                String udid = this.value;
                DeviceProfile peerProfile = (DeviceProfile) obj;
                Objects.requireNonNull(garnetorSinkManager);
                boolean peerTrusted = false;
                // The trust lookup runs only when matchesProfile accepts the profile's value.
                // Otherwise peerTrusted stays false and nothing is logged.
                if (garnetorSinkManager.matchesProfile(peerProfile.c())) {
                    HiChainManager hiChainManager = HandoffSinkAdapter.getInstance().hiChainManager;
                    if (hiChainManager == null) {
                        Log.w("Handoff-HiChainSinkAdapter", "mHichainManager is null");
                    } else if (udid == null) {
                        Log.w("Handoff-HiChainSinkAdapter", "udid is null");
                    } else {
                        // The udid is passed as UTF-8 bytes. A missing trust manager or a null
                        // udid each yield false after a warning.
                        peerTrusted = hiChainManager.isDeviceTrusted(udid.getBytes(StandardCharsets.UTF_8));
                    }
                    SinkLogHelper.logStringAndFlag("isPeerTrusted: ", peerTrusted, "Handoff-GarnetorSinkManager");
                    if (peerTrusted) {
                        peerTrusted = true;
                    }
                }
                return peerTrusted;
            default:
                HiChainGroupManager hiChainGroupManager = (HiChainGroupManager) this.target;
                String deviceId = this.value;
                HiChainGroupManager.GroupInfo groupInfo = (HiChainGroupManager.GroupInfo) obj;
                Objects.requireNonNull(hiChainGroupManager);
                String groupId = groupInfo.groupId;
                String trustExtInfo = hiChainGroupManager.authManager.getDeviceExtInfo(deviceId, groupId);
                // A null or empty info string means there is no trust record, so the group is
                // reported untrusted without parsing.
                if (!TextUtils.isEmpty(trustExtInfo)) {
                    int trustCycle = 0;
                    try {
                        // Malformed JSON or a missing key throws JSONException and leaves
                        // trustCycle at 0. For example, {"trustCycle":3} gives true, while
                        // {"trustCycle":0} or {} gives false.
                        trustCycle = new JSONObject(trustExtInfo).getInt("trustCycle");
                    } catch (JSONException e) {
                        Log.e("handoff-HiChainGroupManager", TextHelper.startBuilder("getTrustExtInfo JSONException").append(e.getLocalizedMessage()).toString());
                    }
                    TextHelper.logDebugStringInt("trustCycle:", trustCycle, "handoff-HiChainGroupManager");
                    trusted = trustCycle != 0;
                } else {
                    trusted = false;
                }
                return trusted;
        }
    }

    public TrustCheckPredicate(Object target, String value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
}
