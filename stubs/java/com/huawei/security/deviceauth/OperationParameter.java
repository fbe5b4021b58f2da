// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): ids, types and callback of one operation
package com.huawei.security.deviceauth;

public class OperationParameter {
    private final String sessionId;
    private byte[] selfId;
    private int selfType;
    private byte[] peerId;
    private int peerType;
    private String serviceType;
    /** Kept so a run can drive the operation events. */
    public HwDevAuthCallback callbackHandler;

    public OperationParameter(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSelfId(byte[] selfId) {
        this.selfId = selfId == null ? null : selfId.clone();
    }

    public void setSelfType(int selfType) {
        this.selfType = selfType;
    }

    public void setPeerId(byte[] peerId) {
        this.peerId = peerId == null ? null : peerId.clone();
    }

    public void setPeerType(int peerType) {
        this.peerType = peerType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setCallbackHandler(HwDevAuthCallback callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
