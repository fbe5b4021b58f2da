// Stand-in for the vendor framework class com.huawei.android.os.ServiceManagerEx (not available off the phone): looks up vendor system services; none run here.
package com.huawei.android.os;

import android.os.IBinder;

public class ServiceManagerEx {
    public static IBinder getService(String name) {
        return null;
    }
}
