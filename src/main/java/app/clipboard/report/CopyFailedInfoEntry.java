/*
 * Wraps a single failure reason as a JSON object under the key failed_reason, which the reporter
 * can send.
 */
package app.clipboard.report;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class CopyFailedInfoEntry implements InfoEntry {
    public String failedReason;

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so an unset reason yields an empty
            // object.
            json.put("failed_reason", failedReason);
        } catch (JSONException e) {
            Log.w("CopyFailedInfoEntry", "make json failed");
        }
        return json;
    }
}
