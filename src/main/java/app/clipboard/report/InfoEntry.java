/*
 * Contract for a report record that can turn itself into a JSON object.
 */
package app.clipboard.report;

import org.json.JSONObject;

public interface InfoEntry {
    JSONObject toJson();
}
