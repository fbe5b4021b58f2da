/*
 * Holds one clipboard transfer measurement (host, file size, elapsed time and scenario) and turns
 * it into a JSON object for reporting or into a readable line for logs. Fields that are never set
 * keep their initial defaults, so a freshly built entry still produces all four keys.
 */
package app.clipboard.report;

import app.handoff2.TextHelper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClipBoardInfoEntry implements InfoEntry {
    public String host = "default";
    public long fileSize = 0;
    public long costTime = 0;
    public String scenario = "unkonwn";

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("host", host);
            json.put("file_size", fileSize);
            json.put("cost_time", costTime);
            json.put("scenario", scenario);
        } catch (JSONException e) {
            Log.w("ClipBoardInfoEntry", "build json object failed");
        }
        return json;
    }

    @Override
    public String toString() {
        return TextHelper.startBuilder("host:")
                .append(host)
                .append(" fileSize:").append(fileSize)
                .append(" costTime:").append(costTime)
                .append(" scenario:").append(scenario)
                .toString();
    }
}
