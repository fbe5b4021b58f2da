// Stand-in for the phone's device manager (authentication) system service (not available off the phone): authentication check result
package com.huawei.hwdevicemanager;

public interface IAuthenticationInfoListener {
    void onResult(String deviceId, int errorCode, int flag);
}
