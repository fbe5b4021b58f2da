/*
 * Parcelable carrier for a device record: writeToParcel writes the three strings in order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the distributed key-value store: its id, name and type.
 */
public class DeviceInfo implements Parcelable {
    public String deviceId;

    public String deviceName;

    public String deviceType;

    public DeviceInfo() {
    }

    /**
     * Reads in writeToParcel's order; reordering either side would swap the fields after a parcel
     * round trip.
     */
    public DeviceInfo(Parcel in) {
        this.deviceId = in.readString();
        this.deviceName = in.readString();
        this.deviceType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(deviceType);
    }

    /**
     * Required by Parcelable so the framework can rebuild DeviceInfo objects and arrays from a
     * parcel.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
