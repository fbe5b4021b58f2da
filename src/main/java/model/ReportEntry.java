/*
 * Base for report records, each building its own JSON form in toJson.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportEntry {
    public abstract JSONObject toJson() throws JSONException;
}
