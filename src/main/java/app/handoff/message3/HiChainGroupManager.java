/*
 * Decides whether a device id is trusted. It asks authManager for the groups related to that id,
 * maps each raw entry through ExtractorFunction.GROUP_INFO_PARSE, filters with
 * FilterPredicate.LISTENER_NON_NULL, and tests the result with TrustCheckPredicate. A single
 * instance is held by the nested Holder class. A null authManager or an empty id short-circuits to
 * false or to an empty list.
 */
package app.handoff.message3;

import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.intent.ExtractorFunction;
import app.intent.FilterPredicate;
import com.huawei.security.deviceauth.HichainAuthManager;
import handoff.TrustCheckPredicate;

/**
 * HiChain group manager
 *
 */
public final class HiChainGroupManager {
    /**
     * Holder idiom: the JVM initializes Holder once, lazily and thread-safely, so INSTANCE is
     * built on the first reference without explicit locking.
     */
    public static final class Holder {
        public static final HiChainGroupManager INSTANCE = new HiChainGroupManager();
    }

    /**
     * Nothing in this class assigns this field, and while it is null isDeviceTrusted returns
     * false.
     */
    public HichainAuthManager authManager;

    public static final class GroupInfo {
        public String groupId;

        public GroupInfo(String groupId) {
            this.groupId = groupId;
        }
    }

    /**
     * isDeviceTrusted
     *
     * @param deviceId String
     * @return boolean
     */
    public boolean isDeviceTrusted(String deviceId) {
        if (authManager == null || TextUtils.isEmpty(deviceId)) {
            Log.w("handoff-HiChainGroupManager", "getTrustStatus : mAuthManager or deviceId is null");
            return false;
        }
        List<GroupInfo> list = getRelatedGroups(deviceId);
        // anyMatch returns true at the first group the predicate accepts, and false for an empty
        // list.
        TrustCheckPredicate checker = new TrustCheckPredicate(this, deviceId, 2);
        return list.stream().anyMatch(checker);
    }

    private List<GroupInfo> getRelatedGroups(String deviceId) {
        List<GroupInfo> list;
        if (authManager == null || TextUtils.isEmpty(deviceId)) {
            Log.w("handoff-HiChainGroupManager", "getRelatedGroups : mAuthManager or deviceId is null");
            list = Collections.emptyList();
        } else {
            List groupList = authManager.getRelatedGroupInfo(deviceId);
            Log.i("handoff-HiChainGroupManager", new StringBuilder().append("groupList size").append(groupList.size()).toString());
            if (groupList.isEmpty()) {
                list = Collections.emptyList();
            } else {
                // The unchecked cast relies on the extractor producing GroupInfo elements.
                list = (List<GroupInfo>) groupList.stream().map(ExtractorFunction.GROUP_INFO_PARSE)
                        .filter(FilterPredicate.LISTENER_NON_NULL).collect(Collectors.toList());
            }
        }

        return list;
    }
}
