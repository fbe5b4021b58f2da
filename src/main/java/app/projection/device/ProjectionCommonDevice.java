/*
 * Holds one projection device's identity, type, address and timing values and writes a subset of
 * them as a JSON object with capitalised keys.
 */
package app.projection.device;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;


public final class ProjectionCommonDevice {
    public long connectedTime;
    /** The "Capability" value of the device's JSON (ProjectionUtil.parseProjectionDevice). */
    public int capability;
    public String deviceAddress;
    public String deviceId;
    public String deviceName;
    public String deviceSubType;
    public int deviceType;
    public int priority;
    public int transportType;
    public String deviceModel;
    public String extraInfo;

    /**
     * On a JSON error this returns the empty string. deviceModel and extraInfo are not written,
     * and a String field that is null leaves its key out, since Android's JSONObject.put removes a
     * key given null.
     */
    public final String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("DeviceId", this.deviceId);
            json.put("DeviceType", this.deviceType);
            json.put("DeviceName", this.deviceName);
            json.put("Priority", this.priority);
            json.put("Capability", this.transportType);
            json.put("DeviceAddress", this.deviceAddress);
            json.put("ConnectedTime", this.connectedTime);
            json.put("DeviceSubType", this.deviceSubType);
            return json.toString();
        } catch (JSONException e) {
            Log.e("handoff-ProjectionCommonDevice", "toJsonString: JSONException");
            return "";
        }
    }
}
