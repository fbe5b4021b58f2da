// Stand-in for the vendor framework class com.huawei.android.airsharing.api.ConnectionStatusEvent (not available off the phone): a cast connection status (d: status or reason code).
package com.huawei.android.airsharing.api;

public class ConnectionStatusEvent extends Event {
    public int d;
    public ProjectionDevice projectionDevice;
    public String exceptionReason;

    public ConnectionStatusEvent(int eventId, int status, ProjectionDevice projectionDevice, String exceptionReason) {
        super(eventId);
        this.d = status;
        this.projectionDevice = projectionDevice;
        this.exceptionReason = exceptionReason;
    }
}
