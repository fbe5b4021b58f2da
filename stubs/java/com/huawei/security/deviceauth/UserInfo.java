// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): a user (device identity) of a service
package com.huawei.security.deviceauth;

public class UserInfo {
    private byte[] authId;
    private String serviceType;
    private int userType;

    public void setAuthId(byte[] authId) {
        this.authId = authId == null ? null : authId.clone();
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
