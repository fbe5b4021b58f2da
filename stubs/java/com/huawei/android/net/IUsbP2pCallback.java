// Stand-in for the vendor framework interface com.huawei.android.net.IUsbP2pCallback (not available off the phone): told the state of the USB peer-to-peer link.
package com.huawei.android.net;

public interface IUsbP2pCallback {
    void onStateChange(int state);
}
