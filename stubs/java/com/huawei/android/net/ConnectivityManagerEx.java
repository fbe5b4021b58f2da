// Stand-in for the vendor framework class com.huawei.android.net.ConnectivityManagerEx (not available off the phone): USB peer-to-peer networking; no USB peer is attached, the callback handed in is kept.
package com.huawei.android.net;

public class ConnectivityManagerEx {
    private static final ConnectivityManagerEx DEFAULT = new ConnectivityManagerEx();

    public volatile IUsbP2pCallback usbP2pCallback;

    public static ConnectivityManagerEx getDefault() {
        return DEFAULT;
    }

    /** Asks for a USB link; the callback is kept and, with no USB peer, never told of a link. */
    public void requestUsbP2p(IUsbP2pCallback callback) {
        usbP2pCallback = callback;
    }

    public void unregisterUsbP2pCallback(IUsbP2pCallback callback) {
        if (usbP2pCallback == callback) {
            usbP2pCallback = null;
        }
    }
}
