// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): pairing (bind) and authentication with a peer
package com.huawei.security.deviceauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class HwDeviceAuthManager {
    /** Failure code: no auth service on this host. */
    private static final int ERROR_NO_SERVICE = -1;

    private static volatile HwDeviceAuthManager instance;

    public final Context context;
    /** Kept so a run can report the service connection. */
    public final HwDevAuthConnectionCallback connectionCallback;

    private HwDeviceAuthManager(Context context, HwDevAuthConnectionCallback callback) {
        this.context = context;
        this.connectionCallback = callback;
    }

    public static HwDeviceAuthManager getInstance(Context context, HwDevAuthConnectionCallback callback) {
        if (instance == null) {
            synchronized (HwDeviceAuthManager.class) {
                if (instance == null) {
                    instance = new HwDeviceAuthManager(context == null ? null : context.getApplicationContext(), callback);
                }
            }
        }
        return instance;
    }

    /** The service is not on this host: the bind does not connect. */
    public boolean connectDeviceAuthService() {
        return false;
    }

    public void disconnectDeviceAuthService() {
    }

    public int registerNewUser(UserInfo userInfo, int userType, String groupId, String groupName) {
        return ERROR_NO_SERVICE;
    }

    public int deleteLocalAuthInfo(UserInfo userInfo) {
        return ERROR_NO_SERVICE;
    }

    public int bindPeer(OperationParameter parameter, String pin, int keyLength) {
        return ERROR_NO_SERVICE;
    }

    public int authenticatePeer(OperationParameter parameter, String createParam, int keyLength) {
        return ERROR_NO_SERVICE;
    }

    public int processReceivedData(OperationParameter parameter, byte[] data) {
        return ERROR_NO_SERVICE;
    }

    public void cancelRequest(String requestId) {
    }

    public boolean isTrustPeer(UserInfo userInfo, String groupId, boolean isPrecise) {
        return false;
    }

    public List<UserInfo> listTrustPeers(UserInfo userInfo, String packageName, String groupId, int groupType,
            boolean isPrecise) {
        return new ArrayList<>();
    }
}
