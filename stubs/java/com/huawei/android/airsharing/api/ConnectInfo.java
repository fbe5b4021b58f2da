// Stand-in for the vendor framework class com.huawei.android.airsharing.api.ConnectInfo (not available off the phone): a connect request to the system's cast service.
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class ConnectInfo {
    /** The device to connect to. */
    public ProjectionDevice a;
    public EProjectionMode projectionMode;
    public String extraInfo;

    public ConnectInfo(ProjectionDevice projectionDevice, EProjectionMode projectionMode, String extraInfo) {
        this.a = projectionDevice;
        this.projectionMode = projectionMode;
        this.extraInfo = extraInfo;
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (a != null) {
            dest.writeInt(1);
            a.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(projectionMode != null ? projectionMode.name() : null);
        dest.writeString(extraInfo);
    }

    @Override
    public String toString() {
        return "ConnectInfo{mode=" + projectionMode + ", extra=" + extraInfo + "}";
    }
}
