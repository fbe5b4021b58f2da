/*
 * Wraps one untyped device map for Parcel transfer; the constructor reads back exactly the single
 * map that writeToParcel writes.
 */
package com.huawei.profile.devicelist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ChangeDeviceInfo implements Parcelable {
    public static final Creator<ChangeDeviceInfo> CREATOR = new Creator<ChangeDeviceInfo>() {
        @Override
        public final ChangeDeviceInfo createFromParcel(Parcel in) {
            return new ChangeDeviceInfo(in);
        }

        @Override
        public final ChangeDeviceInfo[] newArray(int size) {
            return new ChangeDeviceInfo[size];
        }
    };
    public HashMap deviceMap;

    public ChangeDeviceInfo(Parcel in) {
        // Values are rebuilt using the class loader that loaded HashMap.
        this.deviceMap = in.readHashMap(HashMap.class.getClassLoader());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.deviceMap);
    }
}
