/*
 * Holds an enum of three cancel origins, one source-side and two sink-side.
 */
package com.huawei.pcassistant.adapter.sinkadapter;

public final class OnehopAssistantUtil {
    public static enum UserCancelType {
        SOURCE_CANCEL,
        SINK_ALLCONNECT_CANCEL,
        SINK_GARNETOR_CANCEL
    }
}
