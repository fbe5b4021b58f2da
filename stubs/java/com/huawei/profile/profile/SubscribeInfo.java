// Stand-in for the phone's device profile service SDK (not available off the phone): a subscription reported back by the service
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeInfo implements Parcelable {
    public static final Creator<SubscribeInfo> CREATOR = new Creator<SubscribeInfo>() {
        @Override
        public SubscribeInfo createFromParcel(Parcel source) {
            return new SubscribeInfo(source.readString());
        }

        @Override
        public SubscribeInfo[] newArray(int size) {
            return new SubscribeInfo[size];
        }
    };

    public final String subscriber;

    public SubscribeInfo(String subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subscriber);
    }
}
