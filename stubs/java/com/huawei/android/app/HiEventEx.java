// Stand-in for the vendor framework class com.huawei.android.app.HiEventEx (not available off the phone): one event for the system's event reporter.
package com.huawei.android.app;

import android.content.Context;

import org.json.JSONObject;

public class HiEventEx {
    private final int eventId;
    private final JSONObject content;

    public HiEventEx(int eventId) {
        this(eventId, new JSONObject());
    }

    HiEventEx(int eventId, JSONObject content) {
        this.eventId = eventId;
        this.content = content;
    }

    public HiEventEx putInt(String key, int value) {
        try {
            content.put(key, value);
        } catch (org.json.JSONException ignored) {
            // a null key is dropped
        }
        return this;
    }

    public HiEventEx putString(String key, String value) {
        try {
            content.put(key, value);
        } catch (org.json.JSONException ignored) {
            // a null key is dropped
        }
        return this;
    }

    public HiEventEx putAppInfo(Context context) {
        if (context != null) {
            putString("PNAMEID", context.getPackageName());
        }
        return this;
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return eventId + " " + content;
    }
}
