// Stand-in for the phone's device manager (authentication) system service (not available off the phone): device info request result
package com.huawei.hwdevicemanager;

import android.os.Bundle;

public interface IRequestDeviceInfoListener {
    void onResponse(String serverPackageName, String clientPackageName, int status, Bundle extras);
}
