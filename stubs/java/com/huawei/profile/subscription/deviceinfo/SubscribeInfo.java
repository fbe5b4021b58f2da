// Stand-in for the phone's device profile service SDK (not available off the phone): a subscription to device profile changes
package com.huawei.profile.subscription.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class SubscribeInfo implements Parcelable {
    public static final Creator<SubscribeInfo> CREATOR = new Creator<SubscribeInfo>() {
        @Override
        public SubscribeInfo createFromParcel(Parcel source) {
            SubscribeInfo info = new DeviceSubscribeInfo(new b_2());
            info.a = source.readString();
            return info;
        }

        @Override
        public SubscribeInfo[] newArray(int size) {
            return new SubscribeInfo[size];
        }
    };

    /** Subscribed device (or subscription name). */
    public String a;
    /** The builder this subscription belongs to. */
    public final b_2 i;

    protected SubscribeInfo(b_2 builder) {
        this.i = builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
    }

    /** Collects the subscriptions of one request. */
    public static final class b_2 {
        public final List<SubscribeInfo> a = new ArrayList<>();

        /** The subscriptions collected. */
        public List<SubscribeInfo> a() {
            return new ArrayList<>(a);
        }
    }
}
