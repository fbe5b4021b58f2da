// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): registers an app's executor with the auth resource pool
package com.huawei.coauth.pool;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

public class AuthExecutorRegistry {
    public interface Connection {
        void onResourcePoolConnected();

        void onResourcePoolDisconnected();
    }

    /** Failure code: no resource pool on this host. */
    private static final int ERROR_NO_POOL = -1;

    public final Context context;
    /** Kept so a run can report the pool connection. */
    public final Connection connection;
    /** Kept so a run can drive the registered executor. */
    public ExecutorCallback executorCallback;

    private final Binder binder = new Binder();

    public AuthExecutorRegistry(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    /** The binder the resource pool binds to. */
    public IBinder asBinder() {
        return binder;
    }

    /** Asks the resource pool to bind this app; there is none on this host. */
    public static void triggerResourcePoolToConnect(Context context) {
    }

    public int registerToHwCoAuth(AuthExecutor executor, ExecutorCallback callback) {
        this.executorCallback = callback;
        return ERROR_NO_POOL;
    }

    public int unRegisterFromHwCoAuth(AuthExecutor executor) {
        this.executorCallback = null;
        return 0;
    }
}
