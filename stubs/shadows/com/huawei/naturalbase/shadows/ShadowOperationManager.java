// Stands in for the natural-base library (naturalbase_jni) behind OperationManager: keeps the clipboard operation state the app hands it.
package com.huawei.naturalbase.shadows;

import com.huawei.naturalbase.jni.OperationManager;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OperationManager.class)
public class ShadowOperationManager {
    public static volatile String copyDevId;
    public static volatile String localDeviceId;
    public static volatile int currentOperation;
    public static final Set<String> peerReqDevices = new LinkedHashSet<>();
    public static volatile boolean supportMultiDevices;

    @Implementation
    protected void setCopyDevId(String devId) {
        copyDevId = devId;
    }

    @Implementation
    protected void setLocalDeviceId(String devId) {
        localDeviceId = devId;
    }

    @Implementation
    protected void setCurrentOperation(int curOperation) {
        currentOperation = curOperation;
    }

    @Implementation
    protected void addPeerReqDevices(String deviceId) {
        synchronized (peerReqDevices) {
            peerReqDevices.add(deviceId);
        }
    }

    @Implementation
    protected void setIsSupportMultiDevices(boolean supported) {
        supportMultiDevices = supported;
    }
}
