// Stand-in for the vendor framework class com.huawei.android.airsharing.api.ProjectionDevice (not available off the phone): a cast sink seen by the system's cast service.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ProjectionDevice implements Parcelable {
    public static final Creator<ProjectionDevice> CREATOR = new Creator<ProjectionDevice>() {
        @Override
        public ProjectionDevice createFromParcel(Parcel in) {
            ProjectionDevice device = new ProjectionDevice(in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString());
            device.g = in.readInt();
            device.h = in.readInt();
            device.deviceSubtype = in.readInt();
            return device;
        }

        @Override
        public ProjectionDevice[] newArray(int size) {
            return new ProjectionDevice[size];
        }
    };

    public String deviceName;
    public String deviceId;
    public int deviceType;
    public String deviceModel;
    public String extraInfo;
    public int deviceSubtype;

    // The same data under the field names of the other client version: b name, d address,
    // g priority, h capability, i device type.
    public String b;
    public String d;
    public int g;
    public int h;
    public int i;

    public ProjectionDevice(String deviceName, String deviceId, int deviceType, String deviceModel, String extraInfo) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceModel = deviceModel;
        this.extraInfo = extraInfo;
        this.b = deviceName;
        this.d = deviceId;
        this.i = deviceType;
    }

    public ProjectionDevice(String deviceName, String deviceAddress, int priority, int capability, int deviceType) {
        this(deviceName, deviceAddress, deviceType, null, null);
        this.g = priority;
        this.h = capability;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeString(deviceModel);
        dest.writeString(extraInfo);
        dest.writeInt(g);
        dest.writeInt(h);
        dest.writeInt(deviceSubtype);
    }
}
