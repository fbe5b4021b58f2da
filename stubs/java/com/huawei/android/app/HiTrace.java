// Stand-in for the vendor framework class com.huawei.android.app.HiTrace (not available off the phone): distributed tracing; keeps the current trace id of each thread.
package com.huawei.android.app;

import java.util.concurrent.atomic.AtomicLong;

public class HiTrace {
    private static final AtomicLong NEXT_CHAIN_ID = new AtomicLong(1);
    private static final ThreadLocal<HiTraceId> CURRENT = new ThreadLocal<>();

    public static HiTraceId begin(String name, int flags) {
        HiTraceId id = new HiTraceId(NEXT_CHAIN_ID.getAndIncrement());
        CURRENT.set(id);
        return id;
    }

    public static void end(HiTraceId id) {
        if (id != null && id == CURRENT.get()) {
            CURRENT.remove();
        }
    }

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static void clearId() {
        CURRENT.remove();
    }
}
