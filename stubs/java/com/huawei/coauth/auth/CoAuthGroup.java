// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): a created pair group
package com.huawei.coauth.auth;

public final class CoAuthGroup {
    private final String groupId;

    public CoAuthGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
