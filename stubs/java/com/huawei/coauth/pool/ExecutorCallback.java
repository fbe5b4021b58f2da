// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): calls from the auth resource pool to an executor
package com.huawei.coauth.pool;

import com.huawei.coauth.pool.helper.AuthAttributes;
import com.huawei.coauth.pool.helper.AuthMessage;

public interface ExecutorCallback {
    int prepareExecute(long sessionId, byte[] ext, int[] pc, AuthAttributes attributes);

    int onBeginExecute(long sessionId, byte[] ext, int[] pers, AuthAttributes attributes);

    int onReceiveData(long sessionId, long seqId, int size, int type, AuthMessage data);

    int onEndExecute(long sessionId, AuthAttributes attributes);

    void onMessengerReady(ExecutorMessenger messenger);

    AuthAttributes onGetProperty(int[] pcs, AuthAttributes attr);

    int onSetProperty(int[] pcs, AuthAttributes attr);
}
