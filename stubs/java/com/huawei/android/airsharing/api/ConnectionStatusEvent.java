// Stand-in for the vendor framework class com.huawei.android.airsharing.api.ConnectionStatusEvent (not available off the phone): a cast connection status (d: status or reason code).
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class ConnectionStatusEvent extends Event {
    public static final Creator<ConnectionStatusEvent> CREATOR = new Creator<ConnectionStatusEvent>() {
        @Override
        public ConnectionStatusEvent createFromParcel(Parcel in) {
            return new ConnectionStatusEvent(in.readInt(), in.readInt(),
                    in.readTypedObject(ProjectionDevice.CREATOR), in.readString());
        }

        @Override
        public ConnectionStatusEvent[] newArray(int size) {
            return new ConnectionStatusEvent[size];
        }
    };

    public int d;
    public ProjectionDevice projectionDevice;
    public String exceptionReason;

    public ConnectionStatusEvent(int eventId, int status, ProjectionDevice projectionDevice, String exceptionReason) {
        super(eventId);
        this.d = status;
        this.projectionDevice = projectionDevice;
        this.exceptionReason = exceptionReason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(d);
        dest.writeTypedObject(projectionDevice, flags);
        dest.writeString(exceptionReason);
    }
}
