// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): an executor's way back to the auth resource pool
package com.huawei.coauth.pool;

import com.huawei.coauth.pool.helper.AuthAttributes;
import com.huawei.coauth.pool.helper.AuthMessage;

public class ExecutorMessenger {
    /** Failure code: no resource pool on this host. */
    private static final int ERROR_NO_POOL = -1;

    public int sendData(long sessionId, long seqId, int srcType, int dstType, AuthMessage message) {
        return ERROR_NO_POOL;
    }

    public int finish(long sessionId, int srcType, int resultCode, AuthAttributes attributes) {
        return ERROR_NO_POOL;
    }
}
