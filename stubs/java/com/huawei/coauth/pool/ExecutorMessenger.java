// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): an executor's way back to the auth resource pool
package com.huawei.coauth.pool;

import com.huawei.coauth.pool.helper.AuthAttributes;
import com.huawei.coauth.pool.helper.AuthMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExecutorMessenger {
    /** Kept so a run can read what the executor handed the pool: the messages sent, in order. */
    public final List<AuthMessage> sentMessages = new CopyOnWriteArrayList<>();

    /** The result code of each finish, in order, and the attributes of the last one. */
    public final List<Integer> finishResults = new CopyOnWriteArrayList<>();

    public volatile AuthAttributes finishAttributes;

    public int sendData(long sessionId, long seqId, int srcType, int dstType, AuthMessage message) {
        sentMessages.add(message);
        return 0;
    }

    public int finish(long sessionId, int srcType, int resultCode, AuthAttributes attributes) {
        finishResults.add(resultCode);
        finishAttributes = attributes;
        return 0;
    }
}
