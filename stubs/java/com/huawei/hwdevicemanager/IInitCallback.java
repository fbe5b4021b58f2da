// Stand-in for the phone's device manager (authentication) system service (not available off the phone): init result
package com.huawei.hwdevicemanager;

public interface IInitCallback {
    void onInitDone(int result);

    void onException(int exceptionCode);
}
