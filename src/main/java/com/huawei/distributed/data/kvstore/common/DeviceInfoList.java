/*
 * Sends a list of DeviceInfo records across Binder as a presence marker and a count, then a 1
 * before each device's own parcel form. The reading constructor checks the count and each per-item
 * marker, and stops early instead of reading past a malformed parcel.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * DeviceInfoList list of devices
 */
public class DeviceInfoList implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An empty list is sent the same way as null, as a single -1, and is read back as an empty
        // list.
        if (Objects.isNull(deviceInfos) || deviceInfos.size() == 0) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt(deviceInfos.size());
            for (DeviceInfo item : deviceInfos) {
                dest.writeInt(1);
                item.writeToParcel(dest, flags);
            }
        }
    }

    public ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();

    public DeviceInfoList() {
    }

    public DeviceInfoList(Parcel in) {
        if (in.readInt() != -1) {
            int deviceInfoListLen = in.readInt();
            // at most 512 devices are read
            int MAX_DEVICE_COUNT = 512;
            // A count below 0 or above 512 stops the read before anything is allocated, leaving
            // deviceInfos as the empty list from its initializer.
            if (deviceInfoListLen < 0 || deviceInfoListLen > MAX_DEVICE_COUNT) {
                return;
            }
            this.deviceInfos = new ArrayList<>();
            for (int i = 0; i < deviceInfoListLen; i++) {
                // A per-item marker other than 1 ends the read, keeping the devices already added.
                if (in.readInt() != 1) {
                    return;
                }
                DeviceInfo info = DeviceInfo.CREATOR.createFromParcel(in);
                if (info != null) {
                    this.deviceInfos.add(info);
                }
            }
        }
    }

    public static final Creator<DeviceInfoList> CREATOR = new Creator<DeviceInfoList>() {
        @Override
        public DeviceInfoList createFromParcel(Parcel source) {
            return new DeviceInfoList(source);
        }

        @Override
        public DeviceInfoList[] newArray(int size) {
            return new DeviceInfoList[size];
        }
    };
}
