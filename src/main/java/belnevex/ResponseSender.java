/*
 * Sends replies to phones through BelneVexChannel.sendMessageByHiCom, each tagged
 * "responseFromPhone". broadcastToAll walks the recorded device and package map under its lock and
 * sends one response per package entry. sendResponse answers one request, using the routing fields
 * the request carries.
 */
package belnevex;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * BelneVex response class.
 */
final class ResponseSender {
    static final String LOG_TAG = TextHelper.appendSimpleName(ResponseSender.class,
        TextHelper.startBuilder("BelneVex-"));

    /**
     * Send a response to every recorded BelneVex device.
     *
     * @param method method name to call
     */
    protected static <T> void broadcastToAll(int method, T responseValue) {
        // Each inner entry gets its own response addressed with its requestDeviceId; an empty map
        // sends nothing, and the map's lock is held for all sends.
        HashMap<String, HashMap<String, BelneVexInfo>> belneVexInfoMap
            = BelneVexChannel.InstanceHolder.instance.belneVexInfoMap;
        synchronized (belneVexInfoMap) {
            Iterator<Map.Entry<String, HashMap<String, BelneVexInfo>>> iterator
                = belneVexInfoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, HashMap<String, BelneVexInfo>> entry = iterator.next();
                HashMap<String, BelneVexInfo> packageMap = entry.getValue();
                for (Map.Entry<String, BelneVexInfo> subEntry : packageMap.entrySet()) {

                    LogUtils.checkModuleLoggable(LOG_TAG);

                    JSONObject json = BelneVexUtils.buildResponse(
                        "", subEntry.getValue().requestDeviceId, method, responseValue);

                    BelneVexChannel.InstanceHolder.instance.sendMessageByHiCom(subEntry.getValue().deviceId,
                        "responseFromPhone",
                        subEntry.getValue().packageName, json);
                }
            }
        }
    }

    /**
     * Send JSON type response to phone.
     *
     * @param messageJson json encoded HiCom message
     * @param data        JSON type response data
     * @see org.json.JSONObject
     */
    protected static <T> void sendResponse(final JSONObject messageJson, final T data) {
        JSONObject responseJson = BelneVexUtils.wrapResponse(messageJson, data);

        // The device id arrives in json form and is parsed back to a plain id; a missing field
        // gives "".
        String deviceId = messageJson.optString("hicom_response_device_id", "");
        String packageName = messageJson.optString("packageName", "");
        BelneVexChannel.InstanceHolder.instance.sendMessageByHiCom(BelneVexUtils.parseDeviceIdJson(deviceId),
            "responseFromPhone", packageName, responseJson);
    }

}
