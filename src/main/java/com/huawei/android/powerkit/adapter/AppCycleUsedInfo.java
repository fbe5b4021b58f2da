/*
 * Carries one package's accumulated usage time and usage count across a Parcel. writeToParcel and
 * the Parcel constructor keep the same field order: a string, then a long, then an int.
 */
package com.huawei.android.powerkit.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 累计应用数据
 */
public class AppCycleUsedInfo implements Parcelable {
    public String packageName;
    public long usedTime = 0;
    public int usedCount = 0;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeLong(usedTime);
        out.writeInt(usedCount);
    }

    /**
     * Android needs this static CREATOR field to unmarshal the class; it hands each Parcel to the
     * constructor below.
     */
    public static final Creator<AppCycleUsedInfo> CREATOR = new Creator<AppCycleUsedInfo>() {
        @Override
        public AppCycleUsedInfo createFromParcel(Parcel source) {
            return new AppCycleUsedInfo(source);
        }

        @Override
        public AppCycleUsedInfo[] newArray(int size) {
            return new AppCycleUsedInfo[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side would
     * shift every value.
     */
    public AppCycleUsedInfo(Parcel source) {
        packageName = source.readString();
        usedTime = source.readLong();
        usedCount = source.readInt();
    };
}
