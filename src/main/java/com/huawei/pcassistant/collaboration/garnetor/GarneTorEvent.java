/*
 * Lists connection state events, each tied to a fixed integer code from 1 to 7 that getEventType
 * returns.
 */
package com.huawei.pcassistant.collaboration.garnetor;

public enum GarneTorEvent {
    UNCONNECT_EVENT(1),
    CONNECTING_EVENT(2),
    CONNECTED_EVENT(3),
    DISCONNECT_EVENT(4),
    DISCONNECTING_EVENT(5),
    CONNECT_FAILED_EVENT(6),
    DISCONNECT_FAILED_EVENT(7);
    
    private int mEventType;

    private GarneTorEvent(int eventType) {
        this.mEventType = eventType;
    }

    public int getEventType() {
        return this.mEventType;
    }
}
