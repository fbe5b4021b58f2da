// Stand-in for the vendor framework class com.huawei.android.app.HiTraceId (not available off the phone): the id of a trace chain.
package com.huawei.android.app;

import java.nio.ByteBuffer;

public class HiTraceId {
    private final long chainId;

    public HiTraceId(long chainId) {
        this.chainId = chainId;
    }

    /** Builds the id from its bytes; the first eight bytes (big endian) hold the chain id. */
    public HiTraceId(byte[] bytes) {
        long id = 0;
        if (bytes != null && bytes.length >= 8) {
            id = ByteBuffer.wrap(bytes, 0, 8).getLong();
        }
        this.chainId = id;
    }

    public long getChainId() {
        return chainId;
    }
}
