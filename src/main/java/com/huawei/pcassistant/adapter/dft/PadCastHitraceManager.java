/*
 * Keeps one HiTraceId per business id so separate parts of the program can share a trace.
 * setTraceId decodes a hex string into bytes and stores the HiTraceId under a raw int key, and
 * getTraceId reads it back by TraceBusinessId. The two key spaces meet through
 * TraceBusinessId.getId, so a trace set under 2 is found by DISPLAY_TRACE. One shared instance
 * lives in the holder class.
 */
package com.huawei.pcassistant.adapter.dft;

import com.huawei.android.app.HiTraceId;

import app.handoff2.TextHelper;
import util.HexUtils;

import java.util.HashMap;
import java.util.Optional;

/**
 * 业务HiTrace追踪id管理器
 */
public final class PadCastHitraceManager {
    public static final String TAG = TextHelper.appendSimpleName(PadCastHitraceManager.class,
            TextHelper.startBuilder("handoff"));
    public HashMap traceIds = new HashMap(8);

    /**
     * 获取对应业务的traceId
     *
     * @param key 业务key
     * @return traceId对象
     */
    public final Optional<HiTraceId> getTraceId(TraceBusinessId key) {
        if (key == null) {
            return Optional.empty();
        }
        // A null key and a business id that was never set both give Optional.empty().
        return Optional.ofNullable((HiTraceId) traceIds.get(key.getId()));
    }

    /**
     * 添加key-value
     *
     * @param value traceId
     * @param key   业务key
     */
    public final void setTraceId(String value, int key) {
        if (value == null) {
            return;
        }
        TextHelper.logDebugStrings("set trace id: ", value, TAG);
        // A later call with the same key replaces the stored trace.
        traceIds.put(key, new HiTraceId(HexUtils.hexToBytes(value)));
    }

    public static final class PadCastHitraceManagerHolder {
        public static final PadCastHitraceManager INSTANCE = new PadCastHitraceManager();
    }

    public enum TraceBusinessId {
        DRAG_TRACE(1),
        DISPLAY_TRACE(2),
        GALRAVIK_TRACE(3);

        private final int businessId;

        TraceBusinessId(int id) {
            businessId = id;
        }

        public int getId() {
            return businessId;
        }
    }
}
