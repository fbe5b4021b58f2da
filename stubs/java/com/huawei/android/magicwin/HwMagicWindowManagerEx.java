// Stand-in for the vendor framework class com.huawei.android.magicwin.HwMagicWindowManagerEx (not available off the phone): magic-window (parallel view) control.
package com.huawei.android.magicwin;

import android.os.Bundle;
import android.os.RemoteException;

public class HwMagicWindowManagerEx {
    /** Tells the system a peer's window state; no magic window runs here. */
    public static void updateAppMagicWinStatusForMultiDevice(String deviceId, int reason, Bundle info)
            throws RemoteException {
    }
}
