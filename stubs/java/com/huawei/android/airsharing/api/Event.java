// Stand-in for the vendor framework class com.huawei.android.airsharing.api.Event (not available off the phone): an event from the system's cast service (a: event id).
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in.readInt());
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public int a;

    public Event(int eventId) {
        this.a = eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
    }
}
