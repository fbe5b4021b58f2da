// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): service connection
package com.huawei.security.deviceauth;

public interface HwDevAuthConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
