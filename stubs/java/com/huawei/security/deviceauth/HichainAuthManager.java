// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): trust groups and auth data of trusted devices
package com.huawei.security.deviceauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class HichainAuthManager {
    public interface HichainAuthCallback {
        boolean onTransmit(long requestId, byte[] data);

        void onSessionKeyReturned(long requestId, byte[] sessionKey);

        void onFinish(long requestId, int operationCode, String authReturn);

        void onError(long requestId, int operationCode, int errorCode, String errorMsg);

        String onRequest(long requestId, int operationCode, String authParams);
    }

    public interface HichainReqSignCallback {
        void onSignFinish(long requestId, int operationCode, byte[] signData);
    }

    /** Failure code of requestSignature / authDevice: no auth service on this host. */
    private static final int ERROR_NO_SERVICE = 1;

    private static volatile HichainAuthManager instance;

    public final Context context;
    /** Kept so a run can drive the callbacks. */
    public HichainAuthCallback authCallback;
    public HichainReqSignCallback signCallback;

    private HichainAuthManager(Context context) {
        this.context = context;
    }

    public static HichainAuthManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HichainAuthManager.class) {
                if (instance == null) {
                    instance = new HichainAuthManager(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** No trust groups: no device is related, trusted or of the same account. */
    public List<String> getRelatedGroupInfo(String deviceId) {
        return new ArrayList<>();
    }

    public boolean isPotentialTrustedDevice(int idType, String deviceId, boolean isPrecise) {
        return false;
    }

    public boolean isIdenticalAccountDevice(String deviceId) {
        return false;
    }

    public String getDeviceExtInfo(String deviceId, String groupId) {
        return null;
    }

    /** Takes a peer's auth data; the exchange goes on through the kept callback. */
    public boolean processAuthData(HichainAuthCallback callback, long requestId, byte[] data) {
        this.authCallback = callback;
        return true;
    }

    /** No auth service on this host: the request fails at once. */
    public int authDevice(HichainAuthCallback callback, long requestId, String authParams) {
        this.authCallback = callback;
        return ERROR_NO_SERVICE;
    }

    public int requestSignature(HichainReqSignCallback callback, long requestId, byte[] data) {
        this.signCallback = callback;
        return ERROR_NO_SERVICE;
    }
}
