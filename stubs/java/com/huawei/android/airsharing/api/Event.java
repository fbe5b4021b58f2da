// Stand-in for the vendor framework class com.huawei.android.airsharing.api.Event (not available off the phone): an event from the system's cast service (a: event id).
package com.huawei.android.airsharing.api;

public class Event {
    public int a;

    public Event(int eventId) {
        this.a = eventId;
    }
}
