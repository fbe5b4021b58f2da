// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): events of a bind / authenticate operation
package com.huawei.security.deviceauth;

public interface HwDevAuthCallback {
    boolean onDataTransmit(String requestId, byte[] data);

    void onOperationFinished(String requestId, OperationCode operationCode, int result, byte[] token);

    ConfirmParams onReceiveRequest(String requestId, OperationCode operationCode);

    void onSessionKeyReturned(String requestId, byte[] sessionKey);
}
