/*
 * Wraps a raw HashMap so it can be sent across Binder with Parcel's writeMap and readMap.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SharedData implements Parcelable {
    public SharedData() {
        data = new HashMap<>();
    }

    public SharedData(Parcel source) {
        data = new HashMap();
        // Entries are read into a new map, so the receiver gets its own map holding the keys and
        // values the sender wrote.
        source.readMap(data, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(data);
    }

    public HashMap data;

    public static final Creator<SharedData> CREATOR = new Creator<SharedData>() {
        @Override
        public SharedData createFromParcel(Parcel source) {
            return new SharedData(source);
        }

        @Override
        public SharedData[] newArray(int size) {
            return new SharedData[size];
        }
    };
}
