/*
 * Implements ProfileFunction so a caller passes a ClientAgent into apply and gets back a verdict
 * about one device. apply first asks the agent for device profiles, then uses HichainAuthManager,
 * built from the stored context, to fetch either the device's related group list or its
 * potential-trust answer. The three final fields are set once in the constructor and fix which
 * branch runs and which device is checked. A null agent, a missing Hichain class or method, or a
 * malformed group entry is logged and absorbed rather than thrown.
 */
package app.brarilia;

import android.content.Context;
import android.util.Log;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.security.deviceauth.HichainAuthManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import async.ClientAgent;

import callback.ProfileFunction;

/**
 * mode 0 yields an Integer group-type code, and any other mode yields a Boolean trust flag. Both
 * look only at "00C" profiles bound through DP_BOUND_SRC_ONEHOP_PC_BUSINESS, and match deviceId
 * against DeviceProfile.c().
 */
public final class TrustedDeviceQuery implements ProfileFunction {
    public final int mode;
    public final String deviceId;
    public final Context context;

    @Override // function.ProfileFunction
    public final Object apply(Object obj) {
        switch (mode) {
            case 0:
                // A null agent is logged and leaves an empty profile list, so the loop is skipped
                // and 4 is returned.
                ClientAgent clientAgent = (ClientAgent) obj;
                ArrayList<String> boundSources = new ArrayList<>(8);
                boundSources.add("DP_BOUND_SRC_ONEHOP_PC_BUSINESS");
                List<DeviceProfile> deviceProfiles = new ArrayList<>(8);
                if (clientAgent != null) {
                    deviceProfiles = clientAgent.getDeviceProfiles("00C", boundSources);
                } else {
                    Log.e("BrariLia", "getDevicesList clientAgent is null");
                }
                // Only the first profile whose c() equals deviceId is examined, because the branch
                // returns inside the loop. deviceId must be non-null whenever any profile comes
                // back.
                for (DeviceProfile deviceProfile : deviceProfiles) {
                    if (deviceId.equals(deviceProfile.c())) {
                        List<String> relatedTrustedDeviceList = new ArrayList<>();
                        try {
                            // If HichainAuthManager or getRelatedGroupInfo is missing at runtime,
                            // the error is caught and the list stays empty, so the answer becomes
                            // 4.
                            relatedTrustedDeviceList = HichainAuthManager.getInstance(context).getRelatedGroupInfo(deviceId);
                        } catch (NoClassDefFoundError | NoSuchMethodError e) {
                            Log.e("BrariLia", "no isPotentialTrustedDevice method");
                        }
                        boolean hasGroupType1 = false;
                        boolean hasGroupType512 = false;
                        for (int i = 0; i < relatedTrustedDeviceList.size(); i++) {
                            JSONObject groupInfo = null;
                            try {
                                // Entries that are not valid JSON or lack groupType are skipped.
                                // optString turns a numeric 512 into "512", so numeric and string
                                // forms both match.
                                groupInfo = new JSONObject(relatedTrustedDeviceList.get(i));
                            } catch (JSONException e) {
                                Log.e("BrariLia", "TrustList is bad json");
                            }
                            if (groupInfo != null && groupInfo.has("groupType")) {
                                String groupType = groupInfo.optString("groupType");
                                if ("1".equals(groupType)) {
                                    hasGroupType1 = true;
                                }
                                if ("512".equals(groupType)) {
                                    hasGroupType512 = true;
                                }
                            }
                        }
                        // Group type 1 alone gives 1, 512 alone gives 2, both give 3 and neither
                        // gives 4. For example, entries with groupType "1" and "512" give 3.
                        return hasGroupType1 ? hasGroupType512 ? 3 : 1 : hasGroupType512 ? 2 : 4;
                    }
                }
                return 4;
            default:
                ClientAgent clientAgent2 = (ClientAgent) obj;
                ArrayList<String> boundSources2 = new ArrayList<>(8);
                boundSources2.add("DP_BOUND_SRC_ONEHOP_PC_BUSINESS");
                List<DeviceProfile> deviceProfiles2 = new ArrayList<>(8);
                if (clientAgent2 != null) {
                    // This is the same profile lookup as mode 0, and a null agent or no matching
                    // profile ends in Boolean.FALSE.
                    deviceProfiles2 = clientAgent2.getDeviceProfiles("00C", boundSources2);
                } else {
                    Log.e("BrariLia", "getDevicesList clientAgent is null");
                }
                Iterator<DeviceProfile> it = deviceProfiles2.iterator();
                while (it.hasNext()) {
                    if (deviceId.equals(it.next().c())) {
                        boolean trusted = false;
                        try {
                            // A missing Hichain class or method is caught and leaves trusted
                            // false, which is then logged and returned.
                            trusted = HichainAuthManager.getInstance(context).isPotentialTrustedDevice(1, deviceId, true);
                        } catch (NoClassDefFoundError | NoSuchMethodError e) {
                            Log.e("BrariLia", "no isPotentialTrustedDevice method");
                        }
                        Log.i("BrariLia", "isDeviceTrusted : " + trusted);
                        return Boolean.valueOf(trusted);
                    }
                }
                return Boolean.FALSE;
        }
    }

    /**
     * The arguments arrive as deviceId, context, mode, which is not the order the fields are
     * declared in.
     */
    public TrustedDeviceQuery(String deviceId, Context context, int mode) {
        this.mode = mode;
        this.deviceId = deviceId;
        this.context = context;
    }
}
