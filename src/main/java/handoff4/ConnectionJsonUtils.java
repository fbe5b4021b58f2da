/*
 * Reads single fields out of JSON object text for callers holding raw strings. Each getter parses
 * the whole string into a new JSONObject on every call and reads one field with an opt* accessor.
 * A parse failure is logged and turned into a fallback value rather than thrown: null for strings,
 * 0 for ints, false for booleans. No parsed state is kept between calls, so reading several fields
 * parses the text once per field.
 */
package handoff4;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * adapt json accessing method
 */
public final class ConnectionJsonUtils {
    private static final String TAG = "handoff-ConnectionUtil";

    public static Intent intent = null;

    /**
     * Returns null only when the text fails to parse; a missing field yields the empty string from
     * optString, and a non-string value is converted, so {"a":1} read with "a" gives "1".
     */
    public static String getStringFromJson(String jsonString, String jsonFieldName) {
        String jsonFieldValue = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonFieldValue = jsonObject.optString(jsonFieldName);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException error");
        }
        return jsonFieldValue;
    }

    /**
     * A missing or non-numeric field gives 0, the same as a stored 0; numeric strings are coerced,
     * so {"n":"7"} gives 7.
     */
    public static int getIntFromJson(String jsonString, String jsonFieldName) {
        int jsonIntFieldValue = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonIntFieldValue = jsonObject.optInt(jsonFieldName);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException error");
        }
        return jsonIntFieldValue;
    }

    public static boolean getBooleanFromJson(String jsonString, String jsonFieldName) {
        boolean jsonFieldValue = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonFieldValue = jsonObject.optBoolean(jsonFieldName, false);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException error");
        }
        return jsonFieldValue;
    }

    /**
     * Works like getIntFromJson with the fixed key "openSessionDirection", again 0 when absent or
     * unparsable.
     */
    public static int getOpenSessionDirection(String jsonString) {
        int openSessionDirection = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            openSessionDirection = jsonObject.optInt("openSessionDirection", 0);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException error");
        }
        return openSessionDirection;
    }

    /**
     * Only a top-level object passes, so well-formed array text such as "[1]" is reported invalid.
     */
    public static boolean isValidJson(String json) {
        boolean jsonValid = true;
        try {
            new JSONObject(json);
        } catch(JSONException e) {
            jsonValid = false;
            Log.w(TAG, "JSONException error");
        }
        return jsonValid;
    }

}
