/*
 * Lazily created singleton whose methods all hand clipboard operation state to native code: the
 * copy device, the local device id, the current operation, peer requests and multi-device support.
 */
package com.huawei.naturalbase.jni;

public class OperationManager {
    /**
     * volatile lets the unlocked null check in getInstance see only a fully built instance.
     */
    public static volatile OperationManager instance;

    public static OperationManager getInstance() {
        if (instance == null) {
            synchronized (OperationManager.class) {
                if (instance == null) {
                    instance = new OperationManager();
                }
            }
        }
        return instance;
    }

    public native void setCopyDevId(String devId);

    public native void setLocalDeviceId(String devId);

    public native void setCurrentOperation(int curOperation);

    public native void addPeerReqDevices(String deviceId);

    public native void setIsSupportMultiDevices(boolean supported);
}
