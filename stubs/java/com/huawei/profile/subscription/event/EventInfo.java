// Stand-in for the phone's device profile service SDK (not available off the phone): an event reported to a subscriber
package com.huawei.profile.subscription.event;

import android.os.Parcel;
import android.os.Parcelable;

public class EventInfo implements Parcelable {
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel source) {
            return new EventInfo(source.readString());
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    public final String eventName;

    public EventInfo(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
    }
}
