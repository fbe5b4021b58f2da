// Stand-in for the phone's device manager (authentication) system service (not available off the phone): authentication status
package com.huawei.hwdevicemanager;

public interface IAuthenticateListener {
    void onGetAuthenticationStatus(String deviceId, int status, int reason);
}
