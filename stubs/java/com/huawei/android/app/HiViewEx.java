// Stand-in for the vendor framework class com.huawei.android.app.HiViewEx (not available off the phone): the system's event reporter; events are only logged here.
package com.huawei.android.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HiViewEx {
    private static final String TAG = "HiViewEx";

    public static HiEventEx byJson(int eventId, String json) {
        JSONObject content;
        try {
            content = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            content = new JSONObject();
        }
        return new HiEventEx(eventId, content);
    }

    public static HiEventEx byJson(int eventId, JSONObject json) {
        return new HiEventEx(eventId, json == null ? new JSONObject() : json);
    }

    public static HiEventEx byContent(int eventId, Context context, String content) {
        return byJson(eventId, content).putAppInfo(context);
    }

    public static void report(HiEventEx event) {
        if (event != null) {
            Log.d(TAG, "report " + event);
        }
    }
}
