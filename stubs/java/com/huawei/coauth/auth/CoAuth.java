// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): service connection and pair groups
package com.huawei.coauth.auth;

import android.content.Context;

public final class CoAuth {
    public interface IConnectServiceCallback {
        void onConnected();

        void onConnectFailed();

        default void onConnectFailed(int retCode) {
            onConnectFailed();
        }

        void onDisconnect();
    }

    public interface ICreateCallback {
        void onSuccess(CoAuthGroup pairGroup);

        void onFailed(int errorCode);
    }

    public interface IDestroyCallback {
        void onSuccess();

        void onFailed(int reason);
    }

    private static final CoAuth INSTANCE = new CoAuth();

    /** Kept so a run can drive the callbacks; the service is not on this host, so none is called here. */
    public IConnectServiceCallback connectCallback;
    public ICreateCallback createCallback;
    public IDestroyCallback destroyCallback;

    private CoAuth() {
    }

    public static CoAuth getInstance() {
        return INSTANCE;
    }

    /** The service is not on this host: the bind never completes. */
    public void connectService(Context context, IConnectServiceCallback callback) {
        this.connectCallback = callback;
    }

    public void disconnectService(Context context) {
        this.connectCallback = null;
    }

    public void createCoAuthPairGroup(String groupType, CoAuthDevice source, ICreateCallback callback) {
        this.createCallback = callback;
    }

    public void destroyCoAuthPairGroup(CoAuthGroup group, IDestroyCallback callback) {
        this.destroyCallback = callback;
    }
}
